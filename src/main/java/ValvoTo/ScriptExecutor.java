package ValvoTo;

/** Runs script elements; told where each element starts and ends and which one failed. */
public interface ScriptExecutor {
    void setLocation(String location);

    void beginElement(ScriptNode node) throws DataException;

    void endElement(ScriptNode node) throws DataException;

    void onError(ScriptNode node, DataException error);
}
