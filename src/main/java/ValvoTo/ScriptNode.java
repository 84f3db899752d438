package ValvoTo;

/** An element of a script: run through an executor, written through a writer. */
public interface ScriptNode {
    void execute(ScriptExecutor handler) throws DataException;

    String getName();

    void write(ScriptWriter handler) throws DataException;
}
