package ValvoTo;

/**
 * How a database connection runs the driver's statements.
 */
public class ExecutionOptions {
    /** Whether the database has unsigned integer types, so columns keep them when tables are made. */
    public boolean unsignedTypes;
}
