package ValvoTo;

/** Decides which function calls of a select list are written into the SQL sent for a table. */
public interface ColumnFilter2 {
    boolean acceptsFunction(PropertyPath table, FunctionCall function);
}
