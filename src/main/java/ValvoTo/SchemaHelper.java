package ValvoTo;

/**
 * Schema work on a destination database beyond its dialect's metadata: whether a table exists and
 * its key columns, read through the destination's own connection.
 */
public abstract class SchemaHelper {
    protected final SqlExecutor access;

    protected SchemaHelper(SqlExecutor access) {
        this.access = access;
    }

    public SqlExecutor getAccess() { return access; }

    /** Whether the table exists on the destination. */
    public boolean tableExists(TableRef table) throws Exception {
        return access.getColumns(table.getSchema(), table.getTable(), table.getName()).length > 0;
    }

    /** The names of the table's primary key columns, in key order. */
    public String[] getKeyColumns(TableRef table) throws Exception {
        PrimaryKeyInfo[] keys = access.getPrimaryKeys(table.getSchema(), table.getTable(), table.getName());
        String[] names = new String[keys.length];
        for (int i = 0; i < keys.length; i++) names[i] = keys[i].getColumn();
        return names;
    }
}
