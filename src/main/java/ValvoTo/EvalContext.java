package ValvoTo;

/**
 * What a function sees of the statement that evaluates it: the database object of the
 * connection (a Database for the driver's own engine).
 */
public class EvalContext {
    private final Object database;

    public EvalContext(Object database) {
        this.database = database;
    }

    public Object getDatabase() {
        return database;
    }
}
