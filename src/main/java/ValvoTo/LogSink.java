/*
 * Receives log messages, detailed diagnostics with code, SQL state and location, and raw data.
 */
package ValvoTo;

public interface LogSink 
{
  void onMessage(int verbosity, String message);

  void onDetail(int verbosity, String message, int code, String sqlState, String component, String methodName, int lineNumber);

  void onData(byte[] data);
}
