package ValvoTo;

/** A unit of work that runs a query with the parameters of a task context. */
public interface QueryTask {
    /** The text of the task, or null when it has none. */
    String getText();

    /** Runs the task with the values the context holds (connection, query, parameters). */
    void execute(TaskContext context) throws SqlException;
}
