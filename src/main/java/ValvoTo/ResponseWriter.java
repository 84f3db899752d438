/*
 * Writes a response body or an error text to the response stream; prepareResponse and finish do
 * nothing.
 */
package ValvoTo;

import java.io.IOException;

class ResponseWriter implements ResponseHandler {
  @Override
  public void prepareResponse(HttpResponse response, RowGroup descriptor) throws SqlException {
  }

  @Override
  public void writeBody(HttpResponse response) throws SqlException {
    try {
      byte[] b = response.data.bytes;
      // Nothing is written when the stream or the bytes are null, and any IOException becomes a
      // SqlException with code rsb:write_response.
      if (response.stream != null && b != null) {
        response.stream.write(b);
        response.stream.flush();
      }

    } catch (IOException e) {
      throw new SqlException("rsb:write_response", "The Acme Runtime failed to write to the response because of the following error. " + Errors.describe(e));
    }
  }

  @Override
  public void writeError(HttpResponse response, SqlException ex) throws SqlException {
    try {
      if (response.stream != null && ex != null) {
        // Error output starts with "ERROR:"; the prevent_error_details flag replaces the error's
        // description with a fixed generic message.
        response.stream.write(Text.toBytes("ERROR:"));
        if (ConfigFlags.isEnabled("prevent_error_details", response.data)) {
          response.stream.write(Text.toBytes("Internal Server Error."));
        } else {
          response.stream.write(Text.toBytes(Errors.describe(ex)));
        }

        response.stream.flush();
      }

    } catch (IOException e) {
      throw new SqlException("rsb:write_response", "The Acme Runtime failed to write to the response because of the following error. " + Errors.describe(e));
    }
  }

  @Override
  public void finish(HttpResponse response) throws SqlException {
  }
}
