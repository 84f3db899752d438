/*
 * Callback interface extending BaseEventHandler. An implementer receives each protocol event, such
 * as bind, open, data, record or block, as a void call carrying result codes, names, flags or
 * bytes.
 */
package ValvoTo;

public interface ProtocolEventHandler extends BaseEventHandler {
  void onBind(int bindResult, String message);

  void onSetName(String schema, int flags, String encoding);

  void onCreate(int createResult, String message);

  void onMode(int mode);

  void onOpen(int openResult, String message);

  void onConfigure(String action, String data);

  void onData(int dataResult, String indicator, String details);

  void onFlags(String action, boolean[] value);

  void onRecord(String version, String revision, String applicationName, String className,
      String contentName, boolean isCompressed);

  void onLabel(String label, int fadeIn, String title);

  void onNotify(int notifyResult);

  void onBlock(int blockResult, long length, int blockLength, byte[] blockData);
}
