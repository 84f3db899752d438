/*
 * SQL dialect that reads column metadata from the sys_tablecolumns table and creates TEMP or LOCAL
 * TEMP tables. toSql qualifies an unqualified rename target before delegating. getColumns4 builds
 * a parameterised query that queryColumns runs and readColumns turns into ColumnInfo3 entries.
 * createTempTableAs and createTempTable issue DDL through execute, choosing the temp keyword by
 * server major version, with 21 or later giving LOCAL TEMP. createTempTable copies its columns
 * from the source table via getColumns4.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

public class TempTableDialect extends AbstractMetaData {
	public TempTableDialect(ConnectionProperties4 jcp) {
		super(jcp);
	}

	@Override
	public String toSql(SqlNode stmt) throws Exception {
		if (stmt instanceof RenameStatement) {
			RenameStatement stmtRename = (RenameStatement) stmt;
			// Only table renames are changed; other alter actions pass through untouched.
			if (stmtRename.getAction().getType() == AlterActionType.RENAME_TABLE) {
				TableRef tableFrom = stmtRename.getTable();
				TableRef tableTo = ((RenameSource) stmtRename.getAction()).getTarget();
				// An unqualified target keeps the catalog and schema of the source table
				if (OsUtils.isNullOrEmpty(tableTo.getCatalog()) && OsUtils.isNullOrEmpty(tableTo.getSchema())) {
					// For example, renaming cat.sch.old to new produces the target cat.sch.new.
					stmtRename.setAction(new RenameSource(new TableRef(tableFrom.getCatalog(),
							tableFrom.getSchema(), tableTo.getName())));
				}
			}
			return super.toSql(stmtRename);
		}
		return super.toSql(stmt);
	}

	@Override
	public ColumnInfo3[] getColumns4(String catalog, String schema, String table)
			throws Exception {
		// The connection is checked before the query is built.
		ensureOpen();
		trace(
				OsUtils.formatArgs("Invoking getColumns({0}, {1}, {2})",
						new String[] { catalog, schema, table }), 5);
		StringBuilder whereClause = new StringBuilder();
		ParamList parameters = new ParamList();
		// Each non-null filter adds its condition and a named parameter in the same order as its
		// placeholder. A null argument means no filter, while an empty string still filters.
		// Catalog is always first, so it never needs AND.
		if (catalog != null) {
			if (whereClause.length() == 0)
				whereClause.append(" WHERE ");
			whereClause.append(" CatalogName = ?");
			parameters.add(new NamedParam("catalog", catalog));
		}

		if (schema != null) {
			if (whereClause.length() == 0)
				whereClause.append(" WHERE ");
			else
				whereClause.append(" AND ");

			whereClause.append(" SchemaName = ?");
			parameters.add(new NamedParam("schema", schema));
		}

		if (table != null) {
			if (whereClause.length() == 0)
				whereClause.append(" WHERE ");
			else
				whereClause.append(" AND ");
			whereClause.append(" TableName = ?");
			parameters.add(new NamedParam("table", table));
		}
		// With no filters, for example schema "s" and table "t" both null, every row of the table
		// is returned. With only those two set, the clause is " WHERE  SchemaName = ? AND
		// TableName = ?".
		String command = "SELECT * FROM sys_tablecolumns";
		command += whereClause.toString();
		return queryColumns(command, parameters);
	}

	private ColumnInfo3[] queryColumns(String command,
			ParamList parameters) throws Exception {
		ColumnInfo3[] results = null;
		ResultCursor dr = null;

		// The cursor is closed whether reading succeeds or throws, and any exception still
		// propagates.
		try {
			dr = executeQuery(command, parameters);
			results = readColumns(dr);
			trace(
					"Success getColumns. columnCount:" + results.length,
					5);
		} finally {
			if (dr != null)
				dr.close();
		}

		return results;
	}

	private ColumnInfo3[] readColumns(ResultCursor dr)
			throws Exception {
		ColumnInfo3[] results = null;
		ColumnInfo3 column = null;
		List columns = new ArrayList();
		if (columns != null) {
			while (dr.next()) {
				String catalogName, schemaName, tableName, columnName;
				int dataType, columnSize, ordinal, numericPrecision, numericScale;
				boolean isNullable, isAutoIncrement, isGeneratedColumn, isReadOnly, isKey, isHidden;
				String description;

				// Missing fields fall back to defaults, such as DataType -99, Ordinal -1,
				// IsNullable true and empty strings for names.
				catalogName = dr.getString("CatalogName", "");
				schemaName = dr.getString("SchemaName", "");
				tableName = dr.getString("TableName", "");
				columnName = dr.getString("ColumnName", "");
				dataType = dr.getInt("DataType", -99);
				columnSize = dr.getInt("Length", 0);
				numericScale = dr.getInt("NumericScale", 0);
				isNullable = dr.getBoolean("IsNullable", true);
				description = dr.getString("Description", "");
				ordinal = dr.getInt("Ordinal", -1);
				isAutoIncrement = dr.getBoolean("IsAutoIncrement", false);
				isGeneratedColumn = dr.getBoolean("IsGeneratedColumn", false);
				isReadOnly = dr.getBoolean("IsReadOnly", false);
				isKey = dr.getBoolean("IsKey", false);
				numericPrecision = dr.getInt("NumericPrecision", 0);
				isHidden = dr.getBoolean("IsHidden", false);
				String internalType = dr.getString("InternalType", "");
				// InternalType is kept as the pair "SystemDataType" followed by its value in the
				// extended attributes.
				List extendAttr = new ArrayList();
				extendAttr.add("SystemDataType");
				extendAttr.add(internalType);
				column = new ColumnInfo3(ordinal, catalogName, schemaName,
						tableName, columnName, dataType, 0, columnSize,
						numericPrecision, numericScale, isGeneratedColumn,
						true, isHidden, isNullable, isReadOnly, isKey,
						isAutoIncrement, description, null, extendAttr);
				columns.add(column);
			}
		}

		results = (ColumnInfo3[]) columns
				.toArray(new ColumnInfo3[columns.size()]);
		return results;
	}

	@Override
	public String getTempKeyword(boolean tempTable) throws Exception {
		String localKeyword = "TEMP";
		// For example, server major version 20 gives TEMP, and 21 or later gives LOCAL TEMP.
		if (getServerVersion().major >= 21) {
			localKeyword = "LOCAL TEMP";
		}
		return localKeyword;
	}

	@Override
	public void createTempTableAs(TableRef tableName, String subQuery,
			String primaryKeys, boolean locked) throws Exception {
		// Every name part is normalised before the table name is quoted with double quotes.
		TableRef actualTable = new TableRef(normalizeName(tableName.getCatalog()),
				normalizeName(tableName.getSchema()), normalizeName(tableName.getName()));
		String actualTableName = actualTable.getQuotedName('"');
		String tempKeyword = "";
		// When locked is false the keyword is empty, and the statement has no temp keyword.
		if (locked) {
			tempKeyword = getTempKeyword(true);
		}
		// subQuery and, below, primaryKeys are placed into the SQL text as given.
		String sqlText = "CREATE " + tempKeyword + " TABLE "
				+ actualTableName + " AS (" + subQuery + ")";
		try {
			NameParser statement = new NameParser(
					sqlText, null, StatementType.UNKNOWN);
			execute(new ExecutableStatement(
					statement, 1), null, 0);
		} catch (Exception ex) {
			String msg = "Failed to create the temp table, table: '"
					+ actualTableName + "', error: "
					+ OsUtils.getErrorMessage(ex);
			throw new SqlException("[CDC Destination]", msg, ex);
		}

		// The key is added by a second statement. If that statement fails, the table already
		// created by the first one remains.
		sqlText = "ALTER TABLE " + actualTableName + " ADD PRIMARY KEY("
				+ primaryKeys + ")";
		try {
			NameParser statement = new NameParser(
					sqlText, null, StatementType.UNKNOWN);
			execute(new ExecutableStatement(
					statement, 1), null, 0);
		} catch (Exception ex) {
			String msg = "Failed to add primary key for the temp table, table: '"
					+ actualTableName + "', error: " + OsUtils.getErrorMessage(ex);
			throw new SqlException("[CDC Destination]", msg, ex);
		}
	}

	@Override
	public TableRef createTempTable(TableRef oldTable, TableRef tempTable,
			boolean recreateTable, AlterOptions alterInfo) throws Exception {
		tempTable = new TableRef(normalizeName(tempTable.getCatalog()),
				normalizeName(tempTable.getSchema()), normalizeName(tempTable.getName()));
		// A failed drop is only traced at level 2, and creation continues.
		if (recreateTable) {
			String tempTableName = tempTable.getFullName();
			String sqlText = OsUtils.format(
					"DROP TABLE IF EXISTS {0}", tempTableName);
			NameParser statement = new NameParser(
					sqlText, null, StatementType.UNKNOWN);
			try {
				execute(new ExecutableStatement(
						statement, 1), null, 0);
			} catch (Exception ex) {
				traceFormat(2,
						"Unable to drop the temp table[{0}], error: {1}",
						new String[] { tempTableName, OsUtils.getErrorMessage(ex) });
			}
		}

		try {
			// Missing names raise an exception that the catch below rewraps with the provider
			// name.
			if (oldTable == null || OsUtils.isNullOrEmpty(oldTable.getName())
					|| tempTable == null || OsUtils.isNullOrEmpty(tempTable.getName())) {
				throw new Exception(
						"Lack of the original table name or temp table name.");
			}

			// Column definitions come from the old table, so the temp table takes on its
			// structure.
			ColumnInfo3[] columns = getColumns4(oldTable.getCatalog(),
					oldTable.getSchema(), oldTable.getName());
			if (columns == null || columns.length < 1) {
				throw new Exception("Lack of the column information.");
			}

			// Uses the same version rule as getTempKeyword, passed to createTable as the suffix.
			String dataTypeSuffix = "TEMP";
			if (getServerVersion().major >= 21)
				dataTypeSuffix = "LOCAL TEMP";
			SqlTableOps.createTable(this, tempTable, columns,
					dataTypeSuffix, null);
			return tempTable;
		} catch (Exception ex) {
			// Every failure in this block, including the checks above, is reported with the temp
			// table's full name and the original message.
			throw MessageFormatter2.createException(
					getProviderName(),
					"Failed to create the temp table '{0}'. Error message: [{1}].",
					new Object[] { tempTable == null ? "" : tempTable.getFullName(),
					OsUtils.getErrorMessage(ex) });
		}
	}
}
