/*
 * Turns column metadata into CREATE TABLE and ALTER TABLE ADD COLUMN statements and runs each
 * through the connection given at construction. The static helpers pass existence checks, drops
 * and creates to shared table operations and convert column metadata to ColumnInfo for them.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** Creates and changes the tables a bulk write goes through, on one destination. */
class TableCreator {
    private final ReplicatedAccess connection;

    TableCreator(ReplicatedAccess connection) {
        this.connection = connection;
    }

    /** Creates the table with the columns; flag 1 makes it a temporary table. */
    public void createTable(PropertyPath table, ColumnInfo3[] columns, int flags) throws Exception {
        // A null or empty keyword sets no table type (see below), so the result is a plain table.
        String kind = (flags & 1) != 0 ? connection.getTempTableKeyword(false) : null;
        NodeList defs = new NodeList();
        // Column definitions follow the order of the columns array.
        for (ColumnInfo3 c : columns) defs.add(ColumnDefFactory.create(c));
        CreateTableStatement create = new CreateTableStatement(null);
        create.setTable(table);
        create.setTableType(DriverUtils.isNullOrEmpty(kind) ? null : kind);
        create.setColumns(defs);
        run(connection, SqlBuilder.createDefault().buildCreateTable(create));
    }

    /** Adds to the existing table the columns it lacks (names compared ignoring case). */
    public void ensureSchema(PropertyPath table, ColumnInfo3[] columns, ColumnInfo3[] existing, AlterOptions options) throws Exception {
        // Each missing column gets its own ALTER statement: with existing {id, name} and columns
        // {id, name, email}, only one ALTER runs, adding email.
        for (ColumnInfo3 c : columns) {
            if (SqlTableOps.indexOfColumn(toColumnInfo(existing), c.getColumnName(), false) >= 0) continue;
            NodeList defs = new NodeList();
            defs.add(ColumnDefFactory.create(c));
            AlterStatement alter = new AlterStatement(false, new AddColumnSpec(defs, false, false));
            alter.setTable(table);
            run(connection, SqlBuilder.createDefault().build(alter));
        }
    }

    /** The columns the indexes select, in index order; -1 entries are skipped. */
    public static ColumnInfo3[] selectColumns(ColumnInfo3[] source, Integer[] selected) {
        List<ColumnInfo3> out = new ArrayList<ColumnInfo3>();
        // For example, selected {2, -1, 0} gives source[2] then source[0].
        for (Integer ix : selected) if (ix != -1) out.add(source[ix]);
        return out.toArray(new ColumnInfo3[0]);
    }

    public static boolean tableExists(ConnectionWrapper connection, PropertyPath table) {
        return ColumnDefFactory.tableExists(connection, table);
    }

    public static void dropTable(SqlExecutor connection, PropertyPath table) throws Exception {
        SqlTableOps.dropTable(connection, table);
    }

    /** Creates the table; encoding and rowFormat are written only when given. */
    public static void createTable(SqlExecutor connection, PropertyPath table, ColumnInfo3[] columns, String encoding, String rowFormat) throws Exception {
        SqlTableOps.createTable(connection, TableRef.of(table), toColumnInfo(columns), encoding, rowFormat);
    }

    static ColumnInfo[] toColumnInfo(ColumnInfo3[] columns) {
        // A null array gives an empty result, not an exception.
        ColumnInfo[] out = new ColumnInfo[columns == null ? 0 : columns.length];
        for (int i = 0; i < out.length; i++) {
            ColumnInfo3 c = columns[i];
            // An element that already is a ColumnInfo is reused as is; any other is wrapped with
            // its ordinal, names and the original metadata.
            out[i] = c instanceof ColumnInfo ? (ColumnInfo) c : ColumnInfo.create(c.getOrdinal(), c.getTableName(), c.getTableAlias(), c.getColumnName(), c.getColumnLabel(), c);
        }
        return out;
    }

    static void run(ConnectionWrapper connection, String sql) throws Exception {
        // The statement is prepared as a single batch element.
        PreparedHandle handle = connection.prepare(new BatchElement(BatchQuery.of(sql), 1));
        try {
            // The result is closed at once because it is not read.
            connection.execute(handle, null, 0).close();
        } finally {
            // The handle is closed even when execute throws.
            handle.close();
        }
    }
}
