/*
 * Declares eleven callback methods for events in structured content: start and end, elements,
 * text, comments, attributes, names, a declaration, and binary, data and raw bytes. Five of them
 * take an int nesting level.
 */
package ValvoTo;

public interface StreamCallbacks {
    void onStart(int level, String relativePrologPath);
    void onElement(String name, int level, String data);
    void onText(int level, String text);
    void onComment(int level, String data);
    void onAttribute(int level, String name, String data);
    void onNames(String[] nsPrefixElement);
    void onDeclare(String version, String encoding, String uri, String[] nsDefault, boolean naem);
    void onBinary(byte[] marker, String type, String encoding, String content, String notationName, String system, boolean[] dtd);
    void onEnd(String name);
    void onData(byte[] data);
    void onRaw(byte[] raw);
}
