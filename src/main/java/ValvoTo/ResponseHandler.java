package ValvoTo;

/**
 * Writes a response in steps: prepareResponse before anything is sent, then the body or an
 * error, then finish.
 */
public interface ResponseHandler {
  void prepareResponse(HttpResponse response, RowGroup descriptor) throws SqlException;

  void writeBody(HttpResponse response) throws SqlException;

  void writeError(HttpResponse response, SqlException ex) throws SqlException;

  void finish(HttpResponse response) throws SqlException;
}
