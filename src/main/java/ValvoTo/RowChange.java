package ValvoTo;

/**
 * A changed row as change events report it: the values that identify it, bound by column name.
 */
public interface RowChange {
    void bind(String column, String value) throws SqlException;
}
