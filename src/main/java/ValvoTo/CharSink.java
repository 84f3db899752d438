/*
 * Receives character output as whole arrays or slices, with separate flush and finish steps.
 */
package ValvoTo;

public interface CharSink {

    void writeChars(char[] chars) throws Exception;

    void writeRange(char[] chars, int offset, int count) throws Exception;

    void flush();

    void finish() throws Exception;
}
