package ValvoTo;

/**
 * Backs a table up on a destination and restores it. State 1: nothing set aside; state 2: the
 * backup table holds the data.
 */
abstract class TableTask implements TableBackup {
    protected final ReplicatedAccess connection;
    protected final ExecutionContext logger;
    protected int state = 1;

    protected TableTask(ReplicatedAccess cp, ExecutionContext ec) {
        this.connection = cp;
        this.logger = ec;
    }

    public abstract void backup(PropertyPath table) throws Exception;

    public abstract void restore(PropertyPath table) throws Exception;

    public void backupTable(PropertyPath table) throws Exception { backup(table); }

    protected boolean isInState(int value) { return state == value; }

    /** The backup table beside the table: its name with the suffix _backup. */
    protected PropertyPath getBackupTable(PropertyPath table) {
        return new TableRef(table.getSchema(), table.getTable(), table.getName() + "_backup");
    }

    /** Drops the backup table once the write it guarded has succeeded. */
    public void close(PropertyPath table) throws Exception {
        if (!isInState(2)) return;
        SqlTableOps.dropTable(connection, getBackupTable(table));
        state = 1;
    }
}
