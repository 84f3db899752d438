/*
 * Backs up a table by renaming it to its backup name, and restores it by dropping the live table
 * and renaming the backup back. The inherited state field gates each step: backup runs only in
 * state 1 and moves to 2, and restore runs only in state 2 and returns to 1, so a repeated call is
 * a no-op. A failed rename, or a failed drop during restore, is logged and rethrown with the state
 * unchanged.
 */
package ValvoTo;

/**
 * 
 * Provides a task management that needs a backup table.
 *
 * This is so we have the ability to roll-back.
 */
class TableBackupTask extends TableTask {

	public TableBackupTask(ReplicatedAccess cp, ExecutionContext ec) {
		super(cp, ec);
	}

	@Override
	public void backup(final PropertyPath table) throws Exception {
		if (!isInState(1)) {
			return;
		}
		
		PropertyPath tempTable = getBackupTable(table);
		try {
			// Any leftover backup table is dropped before the rename; a failure here is only
			// logged, and the rename is still tried.
			SqlTableOps.dropTable(connection, tempTable);
		}
		catch (Exception ex) {
			if (logger != null) {
				logger.log(5, "", "[" + connection.getId() + "|Q-Id]\t[{2}|{3}] Unable to drop the table '{0}' for backup. Error: {1}", new String[]{table.getBareName(), OsUtils.errorMessage(ex), "SQL ", "Transc"}, "SQL ", "Transc");
			}
		}
		
		try {
			SqlTableOps.renameTable(connection, table, tempTable);
		}
		catch (Exception ex) {
	        if (logger != null)
	            logger.log(2, "", "[" + connection.getId() + "|Q-Id]\t[{2}|{3}] Unable to rename the table '{0}' for backup. Error: {1}", new String[]{table.getBareName(), OsUtils.errorMessage(ex), "SQL ", "Transc"}, "SQL ", "Transc");
			throw ex;
		}
		
		// Reached only after a successful rename, so restore can count on the backup table being
		// there.
		state = 2;
	}
	
	@Override
	public void restore(PropertyPath table) throws Exception {
		if(!isInState(2)) {
			return;
		}
		
		try {
			// The live table must be gone before the backup can take its name, so a failed drop
			// aborts the restore.
			SqlTableOps.dropTable(connection, table);
		}
		catch ( Exception ex ) {
			if (logger != null) {
				logger.log(5, "", "[" + connection.getId() + "|Q-Id]\t[{2}|{3}] Unable to drop the table '{0}' for restoration. Error: {1}", new String[]{table.getBareName(), OsUtils.errorMessage(ex), "SQL ", "Transc"}, "SQL ", "Transc");
			}
			throw ex;
		}
		
		PropertyPath tempTable = getBackupTable(table);
		PropertyPath tempDest = table;
		
		try {
			SqlTableOps.renameTable(connection, tempTable, tempDest);
		}
		catch (Exception ex) {
			// This would mean that the backup table is still around.
			if (logger != null) {
				logger.log(2, "", "[" + connection.getId() + "|Q-Id]\t[{2}|{3}] Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", new String[]{table.getBareName(), OsUtils.errorMessage(ex), "SQL ", "Transc"}, "SQL ", "Transc");
			}
			throw ex;
		}
		
		// Returning to state 1 lets a later backup run again.
		state = 1;
	}
}
