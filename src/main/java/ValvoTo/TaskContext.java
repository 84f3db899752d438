package ValvoTo;

/** What a query task reads its inputs from and writes its output to. */
public interface TaskContext {
    /** An input of the task by name, e.g. "connection", "query", "parameters"; null when unset. */
    Object getParam(String name);

    /** Where the task writes the rows of its result. */
    RowWriter getRowWriter();

    /** Sets an output property, e.g. "@affectedrows". */
    void setProperty(String name, String value);

    /** Passes on what was written so far. */
    void flush() throws Exception;
}
