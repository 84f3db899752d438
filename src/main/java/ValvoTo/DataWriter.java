/*
 * Declares write operations for strings, typed values, labels, name pairs and triples, flag
 * arrays, record descriptions, binary data, counts and text reports. Many are keyed by an int
 * parameter or a table identifier.
 */
package ValvoTo;

/**
 * Data writing abstraction.
 */
public interface DataWriter {

    void putString(int param, String value);

    void putTypedValue(String tableID, int param, String value);

    void setString(int param, String value);

    void setInt(int param);

    void setLabel(int param, String value);

    void putPair(String param1, String param2);

    void putTriple(int param1, String param2, String param3);

    void putFlags(String tableID, boolean[] flags);

    void putRecord(String tableID, String column, String tableCharset, String extra, String detail, boolean param1);

    /**
     * Takes the raw record bytes along with the table, column and charset strings that putRecord
     * receives as text.
     */
    void putBlobRecord(byte[] recordBytes, String tableID, String column, String tableCharset, boolean[] flags);

    void reportText(String text);

    void putCount(int param);

    void putNamedEntry(String param1, int param2, String value);

    void putBinary(int param, long param2, int param3, byte[] data);
}
