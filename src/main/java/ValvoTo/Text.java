package ValvoTo;

import java.nio.charset.StandardCharsets;

/**
 * Text as bytes on the wire (UTF-8).
 */
public class Text {
  public static byte[] toBytes(String s) {
    return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
  }
}
