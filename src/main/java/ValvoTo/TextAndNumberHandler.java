/*
 * Callback for typed values; handleText takes the type first, and handleNumber takes it last.
 */
package ValvoTo;

public interface TextAndNumberHandler {
    void handleText(int type, String value);

    void handleNumber(long number, int type);
}
