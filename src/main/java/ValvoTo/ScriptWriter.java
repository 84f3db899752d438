package ValvoTo;

/** Writes script elements as text. */
public interface ScriptWriter {
    void writeText(String text) throws DataException;
}
