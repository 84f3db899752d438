/*
 * Backs a table up and restores it by copying rows, using a state value: backup runs only in state
 * 1 and moves to 2, and restore runs only in state 2 and moves back to 1, so the two alternate and
 * a restore without a backup does nothing.
 */
package ValvoTo;

/**
 * Backs a table up by copying its rows into a backup table, so the table itself can be
 * truncated and refilled; restore copies the rows back.
 */
class TableCopyBackupTask extends TableTask {

    public TableCopyBackupTask(ReplicatedAccess cp, ExecutionContext ec) {
        super(cp, ec);
    }

    @Override
    public void backup(PropertyPath table) throws Exception {
        if (!isInState(1)) return;
        PropertyPath copy = getBackupTable(table);
        // Dropping a copy left by an earlier run lets the create below start from an empty table
        // with the live table's current columns.
        if (SqlTableOps.tableExists(connection, copy)) SqlTableOps.dropTable(connection, copy);
        ColumnInfo3[] columns = connection.getColumns(table.getSchema(), table.getTable(), table.getName());
        SqlTableOps.createTable(connection, TableRef.of(copy), TableCreator.toColumnInfo(columns), null, null);
        // The copy takes the live table's column list, so the insert-select lines up column by
        // column.
        SqlTableOps.insertSelect(connection, table, copy);
        state = 2;
    }

    @Override
    public void restore(PropertyPath table) throws Exception {
        if (!isInState(2)) return;
        // Truncating first keeps the copied-back rows from adding to rows the failed write left
        // behind.
        SqlTableOps.truncateTable(connection, table);
        SqlTableOps.insertSelect(connection, getBackupTable(table), table);
        SqlTableOps.dropTable(connection, getBackupTable(table));
        if (logger != null) {
            logger.log(4, "", "[" + connection.getId() + "|Q-Id]\t[{1}|{2}] The table '{0}' was restored from its backup.", new String[]{table.getBareName(), "SQL ", "Transc"}, "SQL ", "Transc");
        }
        state = 1;
    }
}
