/*
 * Loads rows into a table through a staging table. insertRows builds the staging name, recreates
 * that table and fills it through the inherited insert path. It then renames the staging table
 * onto the target or copies its rows across, and drops whatever is left under the staging name.
 * When the connection supplies a bulk copy object, the bufferRow and flushPendingRows overrides
 * collect rows in pendingRows and push each batch with writeToServer; otherwise both defer to the
 * base prepared-statement path. All the table work runs while holding the connection lock.
 */
package ValvoTo;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkCopyInsert extends BaseBulkStatement
{
	/**
	 * Rows waiting for the next bulk-copy flush, each a Vector of values in the order given to
	 * bufferRow; created on first use and emptied after each successful write.
	 */
	private Vector<Vector> pendingRows;

	public BulkCopyInsert(ReplicatedAccess access, ExecutionContext context, int mode)
	{
		super(access, context, mode);
	}

	/**
	 * The returned affectedRows is the count from the staging insert, not from the later move;
	 * when no ChangeInfo came back, a new empty one is returned.
	 */
	@Override
	public ChangeInfo insertRows(DataSet dataSet, PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options)
		throws Exception
	{
		ChangeInfo result = null;
		PreparedStatement statement = null;
		String tempTableName = options.tempTableName;
		if (DriverUtils.isEmpty(tempTableName))
			tempTableName = "dbtool_d_temp";

		// The staging name joins the table part when present, the name and the suffix (fixed
		// default when the option is empty). For example, table part sales, name orders and no
		// option give sales_orders_dbtool_d_temp in the same schema.
		PropertyPath tempTable = null;
		if (DriverUtils.isEmpty(table.getTable()))
		{
			tempTable = new PropertyPath(table.getSchema(), table.getTable(), table.getName() + "_" + tempTableName);
		}
		else
		{
			tempTable = new PropertyPath(table.getSchema(), table.getTable(), table.getTable() + "_" + table.getName() + "_" + tempTableName);
		}
		try
		{
			if (logger != null)
			{
				logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
					"Begin to transfer rows into the table {0}.", new String[]
				{ table.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ",
					"Bulk  ");
			}
			// Holding the connection lock keeps the drop, create, fill, move and cleanup steps
			// from interleaving with other users of that lock.
			synchronized (connection.getLock())
			{
				tempTable = prepareTempTable(tempTable, columns,
					true, options.tempTableFlags);
				statement = prepareInsertStatement(tempTable, columns, columnIndexes, options);
				// Only the staging insert uses tempOptions, whose negative insertLimit is raised
				// to 0; the later steps read the original options.
				AlterOptions tempOptions = options.clone();
				if (tempOptions.insertLimit < 0)
				{
					tempOptions.insertLimit = 0;
				}
				// A null bulk copy leaves row buffering on the base prepared-statement path;
				// otherwise it targets the staging table, with the selected columns as its
				// mappings.
				bulkCopy = connection.createBulkCopy(options);
				if (bulkCopy != null)
				{
					bulkCopy.setDestinationTable(tempTable);
					bulkCopy.setColumnMappings(SqlTableOps.selectColumns(columns, columnIndexes));
					if (logger != null)
					{
						logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
							"Use the BulkCopy mode to insert data to temporary table {0}",
							new String[]
							{ bulkCopy.getDestinationTableName(), "SQL ", "Bulk  " }, "SQL ",
							"Bulk  ");
					}
				}
				// endTempTable sits in finally so the connection's temp-table bracket is closed
				// even when the insert throws.
				try
				{
					connection.beginTempTable(tempTable);
					result = insertRows(statement, dataSet, columns, columnIndexes, tempOptions);
				}
				finally
				{
					connection.endTempTable(tempTable);
				}
				if (logger != null)
				{
					logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Insert Temporary Table Mode] ",
						"{0} row(s) is inserted into the temporary table {1}",
						new String[]
						{
							result == null ? "0" : result.affectedRows + "",
							tempTable.qualify('[', ']'), "SQL ", "Bulk  " },
						"SQL ",
						"Bulk  ");
				}
				// The target's columns come from dataSet.getColumns(), not from the columns
				// argument used to create the staging table.
				renameOrCopyTable(tempTable, table, dataSet.getColumns(), options);
				if (logger != null)
				{
					logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Insert Temporary Table Mode] ",
						"{0} row(s) is inserted into the table {1}.", new String[]
					{ result == null ? "0" : result.affectedRows + "",
							table.qualify('[', ']'), "SQL ", "Bulk  " },
						"SQL ",
						"Bulk  ");
				}
				// Drop the temporary table.
				if (tempTable != null)
				{
					try
					{
						// The existence check matters because the rename branch leaves nothing
						// under the staging name. A failed drop is only logged, so rows already
						// moved still count as success.
						if (SqlTableOps.tableExists(connection, tempTable))
						{
							SqlTableOps.dropTable(connection, tempTable);
						}
						if (logger != null)
						{
							logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
								"The temporary table {0} is deleted.", new String[]
							{ tempTable.qualify('[', ']'), "SQL ", "Bulk  " },
								"SQL ",
								"Bulk  ");
						}
					}
					catch (Exception ex)
					{
						if (logger != null)
						{
							logger.logFormat(2, "[" + connection.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Insert Temporary Table Mode] ",
								"Unable to delete the temporary table: {0}. Error: {1}",
								new String[]
								{ tempTable.qualify('[', ']'),
										DriverUtils.getErrorMessage(ex), "SQL ",
										"Bulk  " }, "SQL ",
								"Bulk  ");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure above is logged and rethrown unchanged. A staging table left behind is
			// dropped by prepareTempTable on the next call with the same name.
			String errmsg = "Unable to transfer rows. " + DriverUtils.getErrorMessage(e);
			if (logger != null)
			{
				logger.log(5, "[" + connection.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Bulk  " + "] [Insert Temporary Table Mode] ",
					errmsg, "SQL ", "Bulk  ");
			}
			throw e;
		}
		finally
		{
			if (statement != null)
				statement.close();
		}
		if (result == null)
		{
			result = new ChangeInfo();
		}
		return result;
	}

	@Override
	protected String buildInsertSql(PropertyPath table, ColumnInfo3[] columns,
		Integer[] columnIndexes, AlterOptions options)
		throws Exception
	{
		NodeList columnList;
		columnList = new NodeList();
		for (int j = 0; j < columns.length; j++)
		{
			if (columnIndexes[j].intValue() == -1)
				continue;
			columnList
				.add(new ExpressionColumn(columns[columnIndexes[j].intValue()].getColumnName(),
					new ColumnRef("@p" + (j + 1))));
		}
		InsertStatement insert = new InsertStatement(null);
		insert.setParent(table);
		insert.setColumns(columnList);
		String queryText = connection.toSql(insert);
		return queryText;
	}

	/**
	 * With bulk copy active, pendingRows becomes one data set shaped by the bulk copy's column
	 * mappings and is sent in a single writeToServer call; affectedRows is the buffered row count.
	 * A null or empty buffer sends nothing and returns a fresh ChangeInfo.
	 */
	@Override
	protected ChangeInfo flushPendingRows(PreparedStatement statement)
		throws Exception
	{
		if (bulkCopy == null)
			return super.flushPendingRows(statement);
		try
		{
			ChangeInfo result = new ChangeInfo();
			if (pendingRows != null && pendingRows.size() > 0)
			{
				DataSet rows = new EmptyDataSet(connection.session, null)
					.withRows(bulkCopy.getColumnMappings(),
						pendingRows).build();
				UpdateCommand2 command = new UpdateCommand2(rows,
					connection.session);
				bulkCopy.writeToServer(command);
				result.affectedRows = pendingRows.size();
				// Cleared only after a successful write, so a batch that fails stays buffered.
				pendingRows.clear();
			}
			return result;
		}
		catch (Throwable x)
		{
			throw x;
		}
	}

	/**
	 * With bulk copy, the values are copied element by element into a new Vector, so a caller
	 * reusing its values array does not change rows already buffered.
	 */
	@Override
	protected void bufferRow(PreparedStatement statement, Object[] values)
		throws Exception
	{
		if (bulkCopy == null)
		{
			super.bufferRow(statement, values);
		}
		else
		{
			if (pendingRows == null)
			{
				pendingRows = new Vector<Vector>();
			}
			Vector row = new Vector();
			for (int i = 0; i < values.length; i++)
			{
				row.add(values[i]);
			}
			pendingRows.add(row);
		}
	}

	/**
	 * When dropExisting is set, any table already at the path is dropped, and a failed drop is
	 * logged and ignored. Creation failures propagate. Returns the same path it was given.
	 */
	private PropertyPath prepareTempTable(PropertyPath table, ColumnInfo3[] columns,
		boolean dropExisting, int flags)
		throws Exception
	{
		if (dropExisting)
		{
			try
			{
				if (SqlTableOps.tableExists(connection, table))
				{
					SqlTableOps.dropTable(connection, table);
				}
				if (logger != null)
				{
					logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
						"The temporary table {0} was dropped.", new String[]
					{ table.qualify('[', ']'), "SQL ", "Bulk  " },
						"SQL ",
						"Bulk  ");
				}
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.logFormat(2, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
						"Unable to drop the temporary table {0}.",
						new String[]
						{ table.qualify('[', ']'), "SQL ", "Bulk  " },
						"SQL ",
						"Bulk  ");
				}
			}
		}
		tableBuilder.createTable(table, columns, flags);
		if (logger != null)
		{
			logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
				"The temporary table {0} was created.",
				new String[]
				{ table.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ",
				"Bulk  ");
		}
		return table;
	}

	/**
	 * An existing target is first dropped under option 1 with shouldDrop, or truncated under
	 * option 2 with shouldTruncate. A target that still exists receives the staged rows through
	 * insertSelect; otherwise the staging table is renamed to the target. With useTransaction,
	 * success commits and failure rolls back before rethrowing.
	 */
	private void renameOrCopyTable(PropertyPath tempTable, PropertyPath table,
		ColumnInfo3[] columns, AlterOptions options)
		throws Exception
	{
		boolean started = false;
		if (options.useTransaction)
		{
			started = beginTransaction();
		}
		ColumnInfo3[] existing;
		try
		{
			// A failure to read the target's columns counts as a missing target, which leads to
			// the rename branch.
			existing = connection.getTableColumns(table.getSchema(),
				table.getTable(),
				table.getName());
		}
		catch (Exception e)
		{
			existing = null;
		}
		try
		{
			boolean exists = (existing != null && existing.length > 0);
			// Check rename or copy mode
			if (exists)
			{
				if (options.hasOption(1)
						&& options.shouldDrop(1))
				{
					SqlTableOps.dropTable(connection, table);
					exists = false;
					if (logger != null)
					{
						logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
							"Drop table {0}",
							new String[]
							{ table.qualify('[', ']'), "SQL ",
									"Bulk  " }, "SQL ",
							"Bulk  ");
					}
				}
				else if (options.hasOption(2)
						&& options.shouldTruncate(1))
				{
					SqlTableOps.truncateTable(connection, table);
					if (logger != null)
					{
						logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
							"Truncate table {0}",
							new String[]
							{ table.qualify('[', ']'), "SQL ",
									"Bulk  " }, "SQL ",
							"Bulk  ");
					}
				}
			}
			if (exists)
			{
				// Copy data.
				if (options.hasOption(1))
				{
					tableBuilder.ensureSchema(table, columns, existing,
						options);
				}
				if (logger != null)
				{
					logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Insert Temporary Table Mode] ",
						"Ensure the schema for the table {0}",
						new String[]
						{ table.qualify('[', ']'), "SQL ", "Bulk  " },
						"SQL ",
						"Bulk  ");
				}
				SqlTableOps.insertSelect(connection, tempTable, table);
				if (logger != null)
				{
					logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Insert Temporary Table Mode] ",
						"Copy table rows from table {0} to {1}",
						new String[]
						{ tempTable.qualify('[', ']'),
								table.qualify('[', ']'), "SQL ",
								"Bulk  " }, "SQL ",
						"Bulk  ");
				}
			}
			else
			{
				// Rename data
				SqlTableOps.renameTable(connection, tempTable, table);
				if (logger != null)
				{
					logger.logFormat(5, "[" + connection.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Insert Temporary Table Mode] ",
						"Rename table {0} to {1}",
						new String[]
						{ tempTable.qualify('[', ']'),
								table.qualify('[', ']'), "SQL ",
								"Bulk  " }, "SQL ",
						"Bulk  ");
				}
			}
			if (options.useTransaction)
			{
				connection.commit();
			}
		}
		catch (Exception e)
		{
			if (options.useTransaction)
			{
				connection.rollback();
			}
			throw e;
		}
		finally
		{
			// endTransaction runs only when this call's beginTransaction returned true, while
			// commit and rollback depend on useTransaction alone.
			if (options.useTransaction && started)
			{
				endTransaction();
			}
		}
	}

}
