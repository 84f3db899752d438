package ValvoTo;

import java.util.ArrayList;

/**
 * The metadata the visitors and rewriters look up while they normalize a statement: the columns
 * of a table.
 */
public interface Context {

    /** The columns of a table; catalog and schema may be null. */
    ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception;

    default ColumnInfo3[] getColumnInfo(String catalog, String schema, String table) throws Exception {
        return getColumns(catalog, schema, table);
    }

    default ColumnInfo3[] getTableColumns(String catalog, String schema, String table) throws Exception {
        return getColumns(catalog, schema, table);
    }

    /** The columns of the table that have the given name, ignoring case. */
    default ColumnInfo3[] lookupColumns(String schema, String table, String column) throws Exception {
        ArrayList<ColumnInfo3> found = new ArrayList<ColumnInfo3>();
        ColumnInfo3[] all = getColumns(null, schema, table);
        if (all != null) {
            for (ColumnInfo3 c : all) {
                if (OsUtils.equalsIgnoreCase(column, c.getColumnName())) found.add(c);
            }
        }
        return found.toArray(new ColumnInfo3[0]);
    }
}
