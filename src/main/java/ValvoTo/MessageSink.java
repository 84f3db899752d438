/*
 * Callback interface through which a producer pushes typed records, with each method receiving one
 * record's fields as separate arguments. Implementations decide what to keep from each callback.
 */
package ValvoTo;

public interface MessageSink {	
	
	void onRow(String schema, String name, String cls, boolean isHost, String version);
	void onField(String value, String code, String desc, String message, String source);
	void onIndexField(String type, String value, String support, String command, int length);
	void onCode(int code, String message);
	void onTable(String tcls, int view, int system, String info, String vend, String prod, String name, int tabnum2, String vars);
	
	void onBlob(byte[] buf1, String col, String table, String catalog, boolean[] headersDone);
	
	void onMessage(String message);
	void onPair(String first, String second);
	void onQuad(String first, String second, String third, String fourth);
}
