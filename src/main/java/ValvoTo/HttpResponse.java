package ValvoTo;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A response on its way out: the stream it is written to and its data (the body bytes and the
 * flags that change how it is written).
 */
public class HttpResponse {
  public OutputStream stream;
  public final Data data = new Data();

  public HttpResponse(OutputStream stream) {
    this.stream = stream;
  }

  /** The body bytes, null when there is none, and flags by name (e.g. prevent_error_details=true). */
  public static class Data {
    public byte[] bytes;
    public final Map<String, String> flags = new HashMap<>();
  }
}
