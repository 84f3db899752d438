package ValvoTo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Finds the metadata of the columns that an engine result set reads: a column of an open cursor
 * (a temporary result named like the table) or of a table of the connection, by name ignoring
 * case. With FlexibleSchema a column the table does not list reads as VARCHAR(2000).
 */
class DefaultColumnResolver extends ColumnResolver {
    private final ConnectionContext2 connection;
    private final SqlNode statement;
    private final Hashtable<String, CacheEntry> cursors;
    private final boolean flexibleSchema;

    DefaultColumnResolver(ConnectionContext2 connection, SqlNode statement, Hashtable<String, CacheEntry> cursors, boolean flexibleSchema) {
        super(null, new ArrayList<Exception>());
        this.connection = connection;
        this.statement = statement;
        this.cursors = cursors;
        this.flexibleSchema = flexibleSchema;
    }

    /** The metadata of the column of the table (the column's own table when it names one), or null. */
    @Override
    public ColumnMetadata resolve(PropertyPath table, ColumnNode column) throws Exception {
        PropertyPath source = column.getTable() != null ? column.getTable() : table != null ? table : statement.getParent();
        ColumnInfo3 found = null;
        if (source != null) {
            CacheEntry cursor = cursors == null ? null : cursors.get(source.getName());
            if (cursor != null) {
                found = cursor.getColumn(column.getName());
            } else if (connection != null) {
                ColumnInfo3[] columns = connection.getColumnsOfTable(source.getSchema(), source.getTable(), source.getName());
                for (int i = 0; columns != null && i < columns.length && found == null; i++) {
                    if (OsUtils.equalsIgnoreCase(column.getName(), columns[i].getName())) found = columns[i];
                }
            }
        }
        if (found == null && flexibleSchema) found = new ColumnInfo3(column.getName(), Types.VARCHAR, 2000);
        return found == null ? null : found instanceof ColumnMetadata ? (ColumnMetadata) found : new ColumnMetadata(found);
    }
}
