/*
 * Manages bulk-row tables and a fixed-layout results table named "LastResultInfo" on the
 * connection's stores. Every table operation first passes its name through resolveTable, which
 * picks the session store or, for a "#CACHE" name, the cache store. Each operation then either
 * works directly on an in-memory TableResult, when the store is a DataStoreProxy or TableProvider,
 * or builds SQL text (SELECT, INSERT, UPDATE, DELETE, CREATE TABLE, DROP TABLE) and runs it with
 * prepare then execute, closing the cursor and releasing the handle in finally blocks. The results
 * table's columns are five fixed ones followed by extras from the host provider or a connection
 * property, built once and cached.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class BulkRowsManager {
	public static final String RESULT_TABLE_NAME = "LastResultInfo";
	public static final String AFFECTED_ROWS_COLUMN = "AffectedRows";
	public static final String AFFECTED_ROWS_NAME = "AffectedRows";
	public static final String SUCCESS_COLUMN = "Success";
	public static final String ERROR_STATUS_CODE_COLUMN = "ErrorStatusCode";
	public static final String ERROR_MESSAGE_COLUMN = "ErrorMessage";
	public static final String ERROR_DESCRIPTION_COLUMN = "ErrorDescription";
	/**
	 * Static and not final, so it is shared by every instance; openResults and createResultsTable
	 * both read it.
	 */
	public static TableRef RESULT_TABLE = new TableRef("LastResultInfo");
	private Config connection;
	/**
	 * Filled lazily by getColumns and then cached; it stays null until the first call, and later
	 * changes to the provider or property are not picked up.
	 */
	public List<ColumnInfo> columns;

	public BulkRowsManager(Config connection) {
		this.connection = connection;
	}

	public List<ColumnInfo> getColumns() {
		if (this.columns == null) {
			this.columns = new ArrayList();
			// The five fixed result columns use java.sql.Types codes 16 (BOOLEAN), 12 (VARCHAR)
			// and 4 (INTEGER), and they match the list that withResultColumns builds, so both
			// lists should change together.
			this.columns.add(new ColumnInfo(0, null, null, "LastResultInfo", "Success", 16, 1, 1, 0, false, false, false,
					true, false, false, false, null, null, null));
			this.columns.add(new ColumnInfo(1, null, null, "LastResultInfo", "ErrorStatusCode", 12, 10, 10, 0, false,
					false, false, true, false, false, false, null, null, null));
			this.columns.add(new ColumnInfo(2, null, null, "LastResultInfo", "ErrorMessage", 12, 2000, 2000, 0, false,
					false, false, true, false, false, false, null, null, null));
			this.columns
					.add(new ColumnInfo(3, null, null, "LastResultInfo", "ErrorDescription", 12, 2000, 2000, 0, false,
							false, false, true, false, false, false, null, null, null));
			this.columns.add(new ColumnInfo(4, null, null, "LastResultInfo", "AffectedRows", 4, 10, 11, 0, false, false,
					false, true, false, false, false, null, null, null));
			// The host provider wins whenever it exists, and the connection property is read only
			// when there is none. A provider that returns null adds nothing. A ColumnInfo[]
			// property is appended as is, a String[] property turns each name into a type 12
			// column, and any other value adds nothing.
			BulkColumnProvider hostApi = this.connection.getBulkColumnProvider();
			if (hostApi != null) {
				ColumnInfo[] columns = hostApi.getColumns();
				if (columns != null) {
					for (int i = 0; i < columns.length; i++) {
						this.columns.add(columns[i]);
					}
				}
			} else {
				Object values = this.connection.getProperty(ConnectionProperty.ExternalBulkInfoColumns);
				if ((values instanceof ColumnInfo[])) {
					ColumnInfo[] columns = (ColumnInfo[]) values;
					for (int i = 0; i < columns.length; i++) {
						this.columns.add(columns[i]);
					}
				} else if ((values instanceof String[])) {
					String[] names = (String[]) values;
					for (int i = 0; i < names.length; i++) {
						this.columns.add(new ColumnInfo(names[i], 12, 255));
					}
				}
			}
		}
		return this.columns;
	}

	public ConnectionWrapper getTable(String name) throws Exception {
		return getTable(new TableRef(name));
	}

	public ConnectionWrapper getTable(TableRef tableRef) throws Exception {
		ResolvedTable resolved = resolveTable(tableRef);
		return resolved != null ? resolved.store : null;
	}

	/**
	 * Builds SELECT * over the bracket-quoted name on the resolved store. The returned handle is
	 * not released here; openRows hands it to CursorRowSource together with the open cursor.
	 */
	public PreparedHandle selectAll(TableRef tableRef) throws Exception {
		this.connection.log("Query data from BulkRows table:" + tableRef.getBareName(), 3);
		ResolvedTable resolved = resolveTable(tableRef);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(qualifiedName(resolved));
		ExecutableStatement statement = new ExecutableStatement(BatchQuery.parse(sb.toString()), 1);
		return resolved.store.prepare(statement);
	}

	public ColumnReference[] fetchRows(String name) throws Exception {
		return fetchRows(new TableRef(name));
	}

	public ColumnReference[] fetchRows(TableRef tableRef) throws Exception {
		ResolvedTable resolved = resolveTable(tableRef);
		this.connection.log("Query data from BulkRows table:" + tableRef.getBareName(), 3);
		// Assumes the resolved store is a DataStoreProxy; any other store makes this cast throw
		// ClassCastException.
		DataStoreProxy service = (DataStoreProxy) resolved.store;
		return service.getRows(resolved.tableId);
	}

	public RowSource openRows(TableRef tableRef) throws Exception {
		ResolvedTable resolved = resolveTable(tableRef);
		// In-memory stores are read through their TableResult. Other stores run selectAll, and
		// both the handle and the cursor stay open inside the returned CursorRowSource.
		if ((resolved.store instanceof DataStoreProxy)) {
			this.connection.log("Query data from BulkRows table:" + tableRef.getBareName(), 3);
			DataStoreProxy service = (DataStoreProxy) resolved.store;
			TableResult store = service.findTableResult(resolved.tableId, false);
			return new TableRowSource(store);
		}
		PreparedHandle handle = selectAll(tableRef);
		ConnectionWrapper store = getTable(tableRef);
		ResultCursor cursor = store.execute(handle, null, 0);
		return new CursorRowSource(handle, cursor);
	}

	public void replaceRows(TableRef tableRef, Vector currentValues) throws Exception {
		ResolvedTable resolved = resolveTable(tableRef);
		// Appends currentValues as a single row to the in-memory table, without matching values to
		// column names. A missing table, or a store that is not a TableProvider, throws
		// DataException.
		if ((resolved.store instanceof TableProvider)) {
			TableResult sheet = ((TableProvider) resolved.store).getTableResult(resolved.tableId);
			if (sheet == null) {
				throw new DataException("", MessageFormatter.format("The table [{0}] does not exist.",
						new Object[] { tableRef.getName() }));
			}
			sheet.addRow(currentValues);
		} else {
			throw new DataException("", MessageFormatter.localize("Feature is not supported."));
		}
	}

	public void insertRows(String name, ColumnReference row) throws Exception {
		insertRows(new TableRef(name), row);
	}

	public void insertRows(TableRef tableRef, ColumnReference row) throws Exception {
		this.connection.log("Insert data to BulkRows table:" + tableRef.getBareName(), 3);
		ResolvedTable resolved = resolveTable(tableRef);
		// In-memory tables take the row through writeRows, which adds unknown column names. SQL
		// tables instead get exactly one value for each column the table already has.
		if ((resolved.store instanceof DataStoreProxy)) {
			writeRows(resolved, row);
		} else {
			ColumnInfo[] sqlColumns;
			try {
				sqlColumns = resolved.store.getColumns(resolved.tableId.getSchema(), resolved.tableId.getTable(),
						resolved.tableId.getName());
			} catch (Exception e) {
				// A failure while reading the columns is wrapped in DataException, keeping the
				// original exception as its cause.
				throw new DataException("", ExceptionTools.getMessage(e), e);
			}
			if ((sqlColumns == null) || (sqlColumns.length <= 0)) {
				throw MessageFormatter.createException("", "Unable to retrieve columns for table [{0}].",
						new Object[] { resolved.tableId.getBareName() });
			}
			StringBuilder columnList = new StringBuilder();
			StringBuilder placeholderList = new StringBuilder();
			ParamList params = new ParamList();
			// Parameters are named by their position. For example, table columns A and B yield
			// "INSERT INTO [t] ([A], [B]) VALUES (@0, @1)" with parameters 0 and 1, each typed
			// from its table column.
			for (ColumnInfo col : sqlColumns) {
				if (columnList.length() > 0) {
					columnList.append(", ");
					placeholderList.append(", ");
				}
				String name = col.getName();
				columnList.append("[" + name + "]");
				String paramName = params.size() + "";
				placeholderList.append("@" + paramName);
				int sqlType = col.getType();
				// Every table column receives a value looked up by its name; a missing one is null.
				Object value = convertValue(row.getValue(name), sqlType, 0);
				params.add(new NamedParam(paramName, col.getType(), value));
			}
			BatchQuery batch = BatchQuery.parse("INSERT INTO " + qualifiedName(resolved) + " (" + columnList.toString()
					+ ") VALUES (" + placeholderList.toString() + ")");
			PreparedHandle handle = null;
			ResultCursor cursor = null;
			try {
				// The statement and its parameters go to ReplicationLogger before they run. A
				// failure in logging, preparing or executing is logged and rethrown after finally
				// closes whatever was opened.
				ReplicationLogger.log(batch, params, this.connection.getContext());
				handle = resolved.store.prepare(new ExecutableStatement(batch, 1));
				cursor = resolved.store.execute(handle, params, -100);
			}
			catch (Exception ex)
			{
				this.connection.log(ExceptionTools.getMessage(ex), 3);
				throw ex;
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
				if (handle != null) {
					handle.release();
				}
			}
		}
	}

	public void updateRows(String name, ColumnReference row, String whereColumn, String whereValue) throws Exception {
		updateRows(new TableRef(name), row, whereColumn, whereValue);
	}

	public void updateRows(TableRef tableRef, ColumnReference row, String whereColumn, String whereValue)
			throws Exception {
		this.connection.log("Update data to BulkRows table:" + tableRef.getBareName(), 3);
		ResolvedTable resolved = resolveTable(tableRef);
		ColumnInfo[] sqlColumns;
		try {
			sqlColumns = resolved.store.getColumns(resolved.tableId.getSchema(), resolved.tableId.getTable(),
					resolved.tableId.getName());
		} catch (Exception e) {
			// Unlike insertRows, a failure while reading the columns is rethrown unchanged rather
			// than wrapped in DataException.
			throw e;
		}
		if ((sqlColumns == null) || (sqlColumns.length <= 0)) {
			throw MessageFormatter.createException("BulkRows", "Unable to retrieve columns for table [{0}].",
					new Object[] { resolved.tableId.getBareName() });
		}
		StringBuilder setList = new StringBuilder();
		ParamList params = new ParamList();
		// A row name enters the SET list only if it matches a table column, compared
		// case-insensitively. It is written with the row's spelling and typed from the table
		// column; row names with no matching column are dropped.
		for (ColumnInfo col : sqlColumns) {
			for (String name : row.getNames()) {
				if (DriverUtils.equalsIgnoreCase(col.getName(), name)) {
					if (setList.length() > 0) {
						setList.append(", ");
					}
					setList.append("[" + name + "]");
					String paramName = params.size() + "";
					setList.append("= @" + paramName);
					Object value = convertValue(row.getValue(name), col.getType(), 0);
					params.add(new NamedParam(paramName, col.getType(), value));
				}
			}
		}
		// The value of the WHERE column is passed as a string parameter.
		String whereParamName = params.size() + "";
		params.add(new NamedParam(whereParamName, 12, whereValue));
		BatchQuery batch = BatchQuery.parse("UPDATE " + qualifiedName(resolved) + " SET " + setList.toString() + " WHERE "
				+ quote(resolved, whereColumn) + " = @" + whereParamName);
		PreparedHandle handle = null;
		ResultCursor cursor = null;
		try {
			ReplicationLogger.log(batch, params, this.connection.getContext());
			handle = resolved.store.prepare(new ExecutableStatement(batch, 1));
			cursor = resolved.store.execute(handle, params, 0);
			cursor.close();
		} catch (Exception eV) {
			this.connection.log(ExceptionTools.getMessage(eV), 3);
			throw eV;
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
			if (handle != null) {
				handle.release();
			}
		}
	}

	public void clearRowsByName(String name) throws Exception {
		clearRows(new TableRef(name));
	}

	public void clearRows(TableRef tableRef) throws Exception {
		this.connection.log("Clear data from BulkRows table:" + tableRef.getBareName(), 3);
		ResolvedTable resolved = resolveTable(tableRef);
		// A missing in-memory table is silently ignored.
		if ((resolved.store instanceof DataStoreProxy)) {
			DataStoreProxy service = (DataStoreProxy) resolved.store;
			TableResult sheet = service.getTableResult(resolved.tableId);
			if (sheet != null) {
				sheet.clearRows();
			}
		} else {
			String sql = "DELETE FROM " + qualifiedName(resolved);
			PreparedHandle handle = null;
			ResultCursor cursor = null;
			try {
				handle = resolved.store.prepare(new ExecutableStatement(BatchQuery.parse(sql), 1));
				cursor = resolved.store.execute(handle, null, 0);
			}
			catch (Exception ex)
			{
				// A failed DELETE is only logged, and the method then returns normally, whereas
				// createTable and dropTable rethrow.
				this.connection.log(ExceptionTools.getMessage(ex), 3);
				return;
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
				if (handle != null) {
					handle.release();
				}
			}
		}
	}

	public void createTable(String table, ColumnInfo[] cols) throws Exception {
		createTable(new TableRef(table), cols);
	}

	public void createTable(TableRef tableRef, ColumnInfo[] scols) throws Exception {
		this.connection.log("Create BulkRows table:" + tableRef.getBareName(), 3);
		ResolvedTable resolved = resolveTable(tableRef);
		// An existing table is left as is, with no check that its columns match scols.
		if (!ColumnDefFactory.tableExists(resolved.store,
				resolved.tableId)) {
			CreateTableStatement stmt = new CreateTableStatement(null);
			stmt.setTable(resolved.tableId);
			NodeList columns = new NodeList();
			for (ColumnInfo col : scols) {
				ColumnDef column = new ColumnDef();
				column.name = col.getName();
				// Each ColumnInfo becomes a ColumnDef whose type name comes from TypeCodes and
				// whose precision and scale are stored as decimal strings. SqlBuilder then turns
				// the whole statement into CREATE TABLE text.
				column.type = TypeCodes.toTypeName(col.getType());
				column.precision = (col.getPrecision() + "");
				column.scale = (col.getScale() + "");
				columns.add(column);
			}
			stmt.setColumns(columns);
			BatchQuery batch = BatchQuery.parse(SqlBuilder.getInstance().buildCreateTable(stmt));
			PreparedHandle handle = null;
			ResultCursor cursor = null;
			try {
				handle = resolved.store.prepare(new ExecutableStatement(batch, 1));
				cursor = resolved.store.execute(handle, null, 0);
			}
			catch (Exception ex)
			{
				this.connection.log(ExceptionTools.getMessage(ex), 3);
				throw ex;
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
				if (handle != null) {
					handle.release();
				}
			}
		}
	}

	public void createResultsTable() throws Exception {
		this.connection.log("Create BulkRows Results table.", 3);
		// Uses the cached getColumns list, so the table gets the five fixed columns plus any
		// provider or property columns.
		List columns = getColumns();
		createTable(RESULT_TABLE, (ColumnInfo[]) columns.toArray(new ColumnInfo[columns.size()]));
	}

	/**
	 * Builds a fresh list on each call: the five fixed result columns, then cols in order. A null
	 * cols yields only the five.
	 */
	public ColumnInfo[] withResultColumns(ColumnInfo[] cols) throws Exception {
		List columns = new ArrayList();
		columns.add(new ColumnInfo(0, null, null, "LastResultInfo", "Success", 16, 1, 1, 0, false, false, false,
				true, false, false, false, null, null, null));
		columns.add(new ColumnInfo(1, null, null, "LastResultInfo", "ErrorStatusCode", 12, 10, 10, 0, false,
				false, false, true, false, false, false, null, null, null));
		columns.add(new ColumnInfo(2, null, null, "LastResultInfo", "ErrorMessage", 12, 2000, 2000, 0, false,
				false, false, true, false, false, false, null, null, null));
		columns.add(new ColumnInfo(3, null, null, "LastResultInfo", "ErrorDescription", 12, 2000, 2000, 0, false,
				false, false, true, false, false, false, null, null, null));
		columns.add(new ColumnInfo(4, null, null, "LastResultInfo", "AffectedRows", 4, 10, 11, 0, false, false,
				false, true, false, false, false, null, null, null));
		if (cols != null) {
			for (ColumnInfo col : cols) {
				columns.add(col);
			}
		}
		return (ColumnInfo[]) columns.toArray(new ColumnInfo[columns.size()]);
	}

	public void createResultTable(ColumnInfo[] columns) throws Exception {
		ColumnInfo[] allColumns = withResultColumns(columns);
		// Uses the same name as RESULT_TABLE, but adds the caller's extra columns instead of those
		// from getColumns.
		createTable("LastResultInfo", allColumns);
	}

	public boolean tableExists(String table) throws Exception {
		return tableExists(new TableRef(table));
	}

	public boolean tableExists(TableRef tableRef) throws Exception {
		ResolvedTable resolved = resolveTable(tableRef);
		ColumnInfo[] columns = null;
		// Any failure while reading columns counts as absent, and so does a null or empty column
		// array.
		try {
			columns = resolved.store.getColumns(resolved.tableId.getSchema(),
					resolved.tableId.getTable(), resolved.tableId.getName());
		} catch (Exception e) {
			return false;
		}
		return (columns != null) && (columns.length > 0);
	}

	public void dropTableByName(String table) throws Exception {
		dropTable(new TableRef(table));
	}

	public void dropTable(TableRef tableRef) throws Exception {
		this.connection.log("Drop BulkRows table:" + tableRef.getBareName(), 3);
		ResolvedTable resolved = resolveTable(tableRef);
		if ((resolved.store instanceof DataStoreProxy)) {
			DataStoreProxy service = (DataStoreProxy) resolved.store;
			TableResult sheet = service.getTableResult(resolved.tableId);
			if (sheet != null) {
				service.removeResult(sheet);
			}
		} else {
			String sql = "DROP TABLE " + qualifiedName(resolved);
			ResultCursor cursor = null;
			PreparedHandle handle = null;
			try {
				handle = resolved.store.prepare(new ExecutableStatement(BatchQuery.parse(sql), 1));
				cursor = resolved.store.execute(handle, null, 0);
			}
			catch (Exception ex)
			{
				this.connection.log(ExceptionTools.getMessage(ex), 3);
				throw ex;
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
				if (handle != null) {
					handle.release();
				}
			}
		}
	}

	public ColumnInfo[] getColumns(String catalog, String schema, String tableName) throws Exception {
		TableRef table = new TableRef(catalog, schema, tableName);
		// The resolved table is used only to choose the store; getColumns receives catalog, schema
		// and tableName exactly as they were passed.
		ResolvedTable resolved = resolveTable(table);
		return resolved.store.getColumns(catalog, schema, tableName);
	}

	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	public void close() {
	}

	public ResultTableView openResults() throws DataException {
		try {
			ResolvedTable resolved = resolveTable(RESULT_TABLE);
			// Only TableProvider stores have an in-memory results table; for any other store this
			// returns null.
			if (!(resolved.store instanceof TableProvider)) {
				return null;
			}
			DataStoreProxy service = (DataStoreProxy) resolved.store;
			TableResult table = service.findTableResult(RESULT_TABLE, true);
			// Columns are copied from the connection's result info only while the table has no
			// column map yet.
			if (table.getColumnMap() == null) {
				List columns = this.connection.getResultInfo().getColumns();
				int cols = columns.size();
				for (int i = 0; i < cols; i++) {
					ColumnInfo column = (ColumnInfo) columns.get(i);
					table.addColumn(column);
				}
			}
			return new ResultTableView(table, withResultColumns(null));
		} catch (Exception e) {
			throw new DataException("", DriverUtils.describe(e), e);
		}
	}

	// A "#TEMP" suffix is stripped; a "#CACHE" suffix also switches to the cache store.
	private ResolvedTable resolveTable(TableRef table) throws Exception {
		String name = table.getName();
		// Only the text after the last '#' is checked. For example, "Orders#CACHE" (in any case)
		// becomes "Orders" on the cache store. A suffix that neither check accepts stays in the
		// name, and the name then goes to the session store.
		int index = name.lastIndexOf("#");
		ConnectionWrapper store = null;
		if (index > -1) {
			String mode = name.substring(index + 1);
			if (DriverUtils.matches(mode, "TEMP")) {
				name = name.substring(0, index);
			} else if (DriverUtils.equalsIgnoreCase(mode, "CACHE")) {
				store = this.connection.getCacheStore(false);
				name = name.substring(0, index);
			}
		}
		if (store == null) {
			store = this.connection.getSession().getStore();
		}
		// The bare name of the rebuilt reference becomes the qualified name that ResolvedTable
		// carries.
		TableRef resolved = new TableRef(table.getSchema(), table.getTable(), name, name);
		String qualified = resolved.getBareName();
		return new ResolvedTable(store, resolved, qualified);
	}

	private void writeRows(ResolvedTable resolved, ColumnReference row) throws Exception {
		TableResult sheet = ((TableProvider) resolved.store).getTableResult(resolved.tableId);
		if (sheet == null) {
			throw new DataException("", MessageFormatter.format("The table [{0}] does not exist.",
					new Object[] { resolved.tableId.getName() }));
		}
		// New names are registered first so that indexOf can place every value. Example: sheet
		// columns [A, B] and a row holding B and C add C, and the stored row becomes [null,
		// valueB, valueC]; columns the row lacks stay null.
		if (row.hasIndexMap()) {
			// With an index map, each name maps to the position of its value within the row.
			HashMap indexes = row.getIndexMap();
			for (String name : (Set<String>) indexes.keySet()) {
				sheet.addColumnName(name);
			}
			Vector rows = new Vector(sheet.getColumnCount());
			rows.setSize(sheet.getColumnCount());
			for (Object key : indexes.keySet()) {
				rows.set(
						sheet.indexOf((String) key), row.getValueAt(((Integer) indexes.get(key)).intValue()));
			}
			sheet.addRow(rows);
		} else {
			String[] vs = row.getNames();
			int n = vs.length;
			for (int i = 0; i < n; i++) {
				sheet.addColumnName(vs[i]);
			}
			Vector rows = new Vector(sheet.getColumnCount());
			rows.setSize(sheet.getColumnCount());
			for (int i = 0; i < n; i++) {
				rows.set(sheet.indexOf(vs[i]), row.getValue(vs[i]));
			}
			sheet.addRow(rows);
		}
	}

	private static String quote(ResolvedTable resolved, String name) throws Exception {
		// Ignores resolved and quotes with the configuration of the shared SqlBuilder instance.
		return SqlBuilder.getInstance().getConfig().quoteIdentifier(name);
	}

	private static String qualifiedName(ResolvedTable resolved) throws Exception {
		return resolved.tableId.toQuotedString('[', ']');
	}

	// Boolean columns (type 16) accept 1, y, yes, true and T as true.
	private Object convertValue(Object raw, int sqlType, int row) throws DataException {
		// Any other text, including "0" and "no", is false. A null value stays null.
		// Non-boolean types return the string unchanged.
		if (sqlType == java.sql.Types.BOOLEAN && raw != null) {
			// Matching is case-insensitive except for "1", so "YES" and "t" give true and "2"
			// gives false; the result is always a Boolean.
			String value = raw.toString();
			return (value.equals("1")) || (value.equalsIgnoreCase("y")) || (value.equalsIgnoreCase("yes"))
					|| (value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("T"));
		}
		return raw;
	}

	/**
	 * Result of resolveTable: the chosen store, the TableRef with its suffix removed, and that
	 * reference's bare name.
	 */
	private class ResolvedTable {
		public final ConnectionWrapper store;
		public final TableRef tableId;
		public final String qualifiedName;

		public ResolvedTable(ConnectionWrapper store, TableRef tableId, String qualifiedName) {
			this.store = store;
			this.tableId = tableId;
			this.qualifiedName = qualifiedName;
		}
	}
}
