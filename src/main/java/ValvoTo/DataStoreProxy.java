/*
 * Keeps in-memory tables in a per-instance ResultCache and runs parsed SQL against them. SELECT
 * copies a table's row list, keeps the rows that matchesWhere accepts, and wraps them in a reader.
 * INSERT, DROP, DELETE and CREATE change the cache and return an update-count result. Metadata,
 * lifecycle and statement calls other than getColumns go to the optional delegate, and return
 * defaults when it is null. The static LOCK is shared by every instance and guards the insert,
 * drop, delete, select-copy and table-storing paths. Tables are matched first on schema, table and
 * name together, then on name alone.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class DataStoreProxy implements TableProvider, DataContext, ConnectionWrapper {
	public static final String RESULT_INFO_KEY = "LastResultInfo";
	public static final String SUCCESS_KEY = "Success";
	public static final String ERROR_STATUS_CODE_KEY = "ErrorStatusCode";
	public static final String ERROR_MESSAGE_KEY = "ErrorMessage";
	public static final String ERROR_DESCRIPTION_KEY = "ErrorDescription";
	/**
	 * Operation suffixes that stripOperation removes from the end of a name.
	 */
	public static final String INSERT_SUFFIX = "@INSERT";
	public static final String UPDATE_SUFFIX = "@UPDATE";
	public static final String DELETE_SUFFIX = "@DELETE";
	public static final String UPSERT_SUFFIX = "@UPSERT";
	public static final int DEFAULT_ERROR_CODE = -100;
	public static final int STATUS_OK = 0;
	public static final int STATUS_DONE = 1;

	/**
	 * Optional. When it is null, the pass-through methods return their defaults (true, 0, empty
	 * arrays or null), and createStatement falls back to DefaultStatement.
	 */
	private DataContext delegate;
	/**
	 * Supplies the format settings used when binding values, and is handed to new statements,
	 * readers and empty results.
	 */
	private Config connection;
	private ResultCache cache;
	/**
	 * Static, so one lock serializes work across all instances, even though each instance has its
	 * own cache.
	 */
	private static Object LOCK = new Object();

	/**
	 * The cast to Config throws ClassCastException when the properties are of another
	 * implementation; setConnection casts the same way.
	 */
	public DataStoreProxy(ConnectionProperties4 connection, DataContext context) {
		this.connection = (Config) connection;
		delegate = context;
		cache = new ResultCache();
	}

	public void setConnection(ConnectionProperties4 connection) {
		this.connection = ((Config) connection);
	}

	@Override
	public boolean isAvailable() throws Exception {
		if (delegate != null) {
			return delegate.isAvailable();
		}
		return true;
	}

	@Override
	public void setKeepAlive(boolean keepAlive) throws Exception {
		if (delegate != null) {
			delegate.setKeepAlive(keepAlive);
		}
	}

	@Override
	public void open() throws Exception {
		if (delegate != null) {
			delegate.open();
		}
	}

	@Override
	public void close() throws Exception {
		if (delegate != null) {
			delegate.close();
		}
	}

	@Override
	public void cancel() throws Exception {
		if (delegate != null) {
			delegate.cancel();
		}
	}

	@Override
	public int getProgress() throws Exception {
		int retvalue = 0;
		if (delegate != null) {
			retvalue = delegate.getProgress();
		}
		return retvalue;
	}

	@Override
	public void setProgress(int percentage) throws Exception {
		if (delegate != null) {
			delegate.setProgress(percentage);
		}
	}

	@Override
	public void prepare() throws Exception {
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		CatalogInfo[] catalogs = new CatalogInfo[0];
		if (delegate != null) {
			catalogs = delegate.getCatalogs();
		}
		return catalogs;
	}

	@Override
	public SchemaInfo[] getSchemas(String strDatabaseName) throws Exception {
		SchemaInfo[] schemas = new SchemaInfo[0];
		if (delegate != null) {
			schemas = delegate.getSchemas(strDatabaseName);
		}
		return schemas;
	}

	@Override
	public Table[] getTables(String strSchema, String qualifier, String tableName, String[] tableTypes) throws Exception {
		Table[] tables = new Table[0];
		if (delegate != null) {
			tables = delegate.getTables(strSchema, qualifier, tableName, tableTypes);
		}
		return tables;
	}

	/**
	 * Unlike the other metadata calls, columns come from the cache and not the delegate. An
	 * unknown table yields an empty array and is not created.
	 */
	@Override
	public ColumnInfo3[] getColumns(String catalog, String schemaName, String strTable) throws Exception {
		TableRef tableName = new TableRef(catalog, schemaName, strTable);
		TableResult tableResult = lookupResult(tableName, false);
		ColumnInfo3[] columns;
		if (tableResult == null) {
			columns = new ColumnInfo3[0];
		} else {
			columns = tableResult.getColumns();
		}
		return columns;
	}

	/**
	 * Returns null rather than an empty array when no delegate is set; getForeignKeys does the
	 * same.
	 */
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String strDatabase, String strSchema, String strTable) throws Exception {
		PrimaryKeyInfo[] keys = null;
		if (delegate != null) {
			keys = delegate.getPrimaryKeys(strDatabase, strSchema, strTable);
		}
		return keys;
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String strDatabase, String strSchema, String strTable, int direction) throws Exception {
		ForeignKeyInfo[] keys = null;
		if (delegate != null) {
			keys = delegate.getForeignKeys(strDatabase, strSchema, strTable, direction);
		}
		return keys;
	}

	@Override
	public IndexInfo2[] getIndexes(String strDatabase, String strSchema, String strTable) throws Exception {
		IndexInfo2[] indices = new IndexInfo2[0];
		if (delegate != null) {
			indices = delegate.getIndexes(strDatabase, strSchema, strTable);
		}
		return indices;
	}

	@Override
	public ProcedureInfo[] getProcedures(String strDatabase, String strSchema, String strTable) throws Exception {
		ProcedureInfo[] procedures = new ProcedureInfo[0];
		if (delegate != null) {
			procedures = delegate.getProcedures(strDatabase, strSchema, strTable);
		}
		return procedures;
	}

	@Override
	public ColumnMeta2[] getColumnMetadata(String catalog, String schemaName, String strTable) throws Exception {
		ColumnMeta2[] columns = new ColumnMeta2[0];
		if (delegate != null) {
			columns = delegate.getColumnMetadata(catalog, schemaName, strTable);
		}
		return columns;
	}

	/**
	 * The delegate gets the first chance. If it returns null, or there is no delegate, a
	 * DefaultStatement is built on this proxy's connection.
	 */
	@Override
	public DataStatement createStatement(ExecutableStatement statement) throws Exception {
		DataStatement sqlStatement = null;
		if (delegate != null) {
			sqlStatement = delegate.createStatement(statement);
		}
		if (sqlStatement == null) {
			sqlStatement = new DefaultStatement(connection, statement);
		}
		return sqlStatement;
	}

	/**
	 * Only the delegate can execute here, so without one the result is null and the cache is not
	 * consulted.
	 */
	@Override
	public ExecutionResult execute(DataStatement statement) throws Exception {
		ExecutionResult sqlExecutionResult = null;
		if (delegate != null) {
			sqlExecutionResult = delegate.execute(statement);
		}
		return sqlExecutionResult;
	}

	/**
	 * Dispatches on the parsed command. A SELECT returns a row reader. Otherwise the first
	 * non-null of insert, drop, delete and create runs, and an update-count result is returned.
	 * Only an insert sets the count, to 1; drop, delete, create and a command of none of these
	 * kinds report 0.
	 */
	@Override
	public DataSet executeQuery(DataStatement statement, ItemList parameters, int options) throws Exception {
		DataSet DataReader = null;
		NameParser cmdText = statement.getCommand().parse();
		int affected_rows = 0;
		if (cmdText.getSelect() != null) {
			DataReader = executeSelect(cmdText, parameters);
		} else {
			if (cmdText.getInsert() != null) {
				// The insert runs under LOCK because lookupResult may create and add a table
				// entry, and the row is appended to the shared row list.
				synchronized (LOCK) {
					affected_rows = bindAndExecute(cmdText.getInsert(), parameters);
				}
			} else if (cmdText.getDrop() != null) {
				evictTable(cmdText.getDrop());
			} else if (cmdText.getDelete() != null) {
				flushTable(cmdText.getDelete(), parameters);
			} else if (cmdText.getCreate() != null) {
				createTable(cmdText.getCreate());
			}
			DataReader = buildResult(affected_rows);
		}
		return DataReader;
	}

	/**
	 * Each statement changes the cache as it runs, and these transaction calls do nothing with it.
	 */
	@Override
	public void beginTransaction() throws Exception {
	}

	@Override
	public void commit() throws Exception {
	}

	@Override
	public void rollback() throws Exception {
	}

	@Override
	public DataContext getDelegate() throws Exception {
		return delegate;
	}

	@Override
	public void closeStatement(DataStatement statement) throws Exception {
	}

	/**
	 * The cache does not reject duplicate names, so callers must check containsTable first, as
	 * createTable does.
	 */
	private void storeResult(TableResult tableResult) throws Exception {
		synchronized (LOCK) {
			cache.add(tableResult);
		}
	}

	/**
	 * Runs a select against the cached table, keeping only the rows that match
	 * the where clause.
	 * 
	 * @param cmdText the parsed query
	 * @param parameters the bound parameters
	 * @return a data set over the matching cached rows
	 * @throws Exception
	 */
	private DataSet executeSelect(NameParser cmdText, ItemList parameters) throws Exception {
		DataSet DataReader = null;

		InsertNode selectCmdText = cmdText.getSelect();
		// Fetch the table name from the query
		String tableName = selectCmdText.getTableName();
		// Fetch the table cache, if exists
		ColumnInfo3[] exportedColumns = null;
		List<ColumnReference> rows = new ArrayList<ColumnReference>();
		// Only the row list is copied under LOCK, so the filtering below is not affected by rows
		// that are inserted or deleted concurrently.
		synchronized (LOCK) {
			TableResult tableResult = lookupResult(selectCmdText.getTableRef(), false);
			if (tableResult != null) {
				rows = new ArrayList<ColumnReference>(tableResult.getRows());
				exportedColumns = tableResult.getColumns();
			}
		}
		// An unknown table is treated as zero columns and zero rows rather than as an error.
		if (exportedColumns == null) {
			exportedColumns = new ColumnInfo3[0];
		}
		rows = filterRows(rows, selectCmdText.getWhere(), parameters);

		// The cached table is registered under its lower-cased name, and the query is rewritten
		// with this map so the reader resolves columns from the cached definition.
		Hashtable<String, CacheEntry> fillerTables = new Hashtable<String, CacheEntry>();
		fillerTables.put(tableName.toLowerCase(), new CacheEntry(exportedColumns));

		NameParser newCmdText = QueryRewriter2.substituteTables(cmdText, fillerTables, null);
		RowListReader DataTableReader = new RowListReader(connection, newCmdText.getSelect(), rows);
		// bindAndExecute stores NULL values as DbConstants.NULL_MARKER, so the reader is given the
		// same marker to turn back into nulls.
		DataTableReader.setNullMarker(DbConstants.NULL_MARKER);
		DataTableReader.setTables(fillerTables);
		DataReader = new ReaderDataSet(DataTableReader);

		return DataReader;
	}

	/**
	 * Adds a row built from the statement's values and bound parameters to the
	 * cached table, creating the table entry if needed.
	 * 
	 * @param cmdText the statement with the columns and their values
	 * @param parameters the bound parameters
	 * @return the number of rows added
	 * @throws Exception
	 */
	private int bindAndExecute(InsertStatement cmdText, ItemList parameters) throws Exception {
		Vector argRow = null;
		List<ColumnReference> filterRows = new ArrayList<ColumnReference>(cmdText.getColumns().size());
		// With autocreate true, an insert into an unknown table creates an entry with no columns,
		// and the loop below fills them in.
		TableResult tableResult = lookupResult(cmdText.getTableRef(), true);

		NodeList fields = cmdText.getColumns();
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			// All named columns are added before any value is placed, so indexOf finds each column
			// in the second loop.
			tableResult.addColumn((ColumnNode) fields.get(i));
		}

		int nIndex = 0;
		// setSize fills the row with plain nulls up to the column count. Columns the insert does
		// not name stay null, not the marker. For example, table (a, b, c) with INSERT (b) gives
		// [null, value, null].
		argRow = new Vector(tableResult.getColumnCount());
		argRow.setSize(tableResult.getColumnCount());
		for (int i = 0; i < size; i++) {
			ColumnNode field = (ColumnNode) fields.get(i);
			int iIndex = tableResult.indexOf(field.getName());

			String value;
			// Parameters are consumed by position in order of appearance, not by name. Running out
			// of parameters, or meeting a null entry, throws.
			if (((ColumnRef) field.getExpression()).isParameter()) {
				if (nIndex >= parameters.size())
					throw new SqlException("CDataStatement", ErrorFactory.format("Unable to bind the parameter: {0}.",
							new Object[] { ((ColumnRef) field.getExpression()).getParameterName() }));
				ParamInfo dbParameter = parameters.get(nIndex++);

				if (dbParameter == null)
					throw new SqlException("CDataStatement", ErrorFactory.format("Unable to bind the parameter: {0}.",
							new Object[] { ((ColumnRef) field.getExpression()).getParameterName() }));

				// The value is rendered as text using the connection's format settings and the JVM
				// default locale.
				value = ConstantValue.format(dbParameter.getValue(), null, connection.getFormatSettings(),
						Locale.getDefault());
			} else {
				ConstantValue dbExpression = field.getConstant();
				// A NULL literal becomes a null value, which is stored below as the null marker.
				if (DataType.NULL == dbExpression.getType()) {
					value = null;
				} else {
					value = dbExpression.asString((String) null);
				}
			}

			argRow.set(iIndex, (value == null) ? DbConstants.NULL_MARKER : (Object) value);
		}

		// nIndex 0 makes applyResult add the columns again when the table already has a column
		// map.
		int affected_rows = applyResult(tableResult, cmdText.getColumns(), argRow, 0);

		return affected_rows;
	}

	/**
	 * Returns a new array over the cached row objects. An unknown table gives an empty array and
	 * creates nothing.
	 */
	public ColumnReference[] getRows(TableRef table) throws Exception {
		TableResult tableResult = lookupResult(table, false);

		if (tableResult != null) {
			List list = tableResult.getRows();
			return (ColumnReference[]) list.toArray(new ColumnReference[list.size()]);
		}
		return new ColumnReference[0];
	}

	@Override
	public TableResult getTableResult(TableRef table) throws Exception {
		TableResult tableResult = lookupResult(table, false);
		return tableResult;
	}

	/**
	 * With autocreate true, a missing table is added to the cache as an entry with null columns.
	 */
	public TableResult findTableResult(TableRef table, boolean autocreate) throws Exception {
		TableResult tableResult = lookupResult(table, autocreate);
		return tableResult;
	}

	/**
	 * Matches by the list's equals and removes only the first occurrence.
	 */
	public boolean removeResult(TableResult result) {
		return cache.remove(result);
	}

	/**
	 * Dropping a table that is not cached is ignored. removeTable removes only the first entry
	 * that matches.
	 */
	public void evictTable(DropTableStatement cmdText) throws Exception {
		TableRef tableName = cmdText.getTableRef();
		synchronized (LOCK) {
			if (cache.containsTable(tableName)) {
				cache.removeTable(tableName);
			}
		}
	}

	/**
	 * DELETE removes the rows its where clause matches, all of them without one. The table entry
	 * and its columns remain.
	 */
	public void flushTable(DeleteStatement cmdText, ItemList parameters) throws Exception {
		TableRef tableName = cmdText.getTableRef();
		synchronized (LOCK) {
			if (cache.containsTable(tableName)) {
				TableResult tableResult = cache.findTable(tableName);
				if (tableResult != null) {
					// filterRows returns a new list, so removeAll does not iterate the list it
					// modifies. Every row equal to a matched one is removed.
					tableResult.getRows().removeAll(filterRows(tableResult.getRows(), cmdText.getWhere(), parameters));
				}
			}
		}
	}

	/**
	 * Makes sure the table has a column map, then appends the row as one RowItem inside a RowGroup
	 * with an empty name. It returns 1, the number of rows added.
	 */
	public int applyResult(TableResult tableResult, NodeList<ColumnNode> fields, Vector row, int nIndex) throws Exception {
		HashMap columns = tableResult.getColumnMap();
		// A null map means no columns are known yet, so collectParams adds the fields and then
		// fetches the map. Otherwise nIndex 0 adds the fields again.
		if (columns == null) {
			columns = collectParams(tableResult, fields);
		} else if (nIndex == 0) {
			for (int i = 0; i < fields.size(); i++) {
				ColumnNode field = fields.get(i);
				tableResult.addColumn(field);
			}
		}

		RowItem regularRow = new RowItem(new RowGroup("", new RowData(false, columns, row, null)), true);

		tableResult.addRow(regularRow);

		return 1;
	}

	public void createTable(CreateTableStatement cmdText) throws Exception {
		TableRef tableName = cmdText.getTableRef();
		// A duplicate name throws unless IF NOT EXISTS is given. In that case the existing entry
		// is kept and nothing is added.
		if ((cache.containsTable(tableName)) && (!cmdText.isIfNotExists())) {
			throw ErrorFactory.create("ExecuteException", "The table [{0}] already exists.",
					new Object[] { tableName.getName() });
		}
		if (cache.containsTable(tableName)) {
			return;
		}
		// Columns get consecutive ordinal positions from 0 in declaration order, and nullable is
		// passed as the text true or false.
		int index = 0;
		List columns = new ArrayList();
		for (ChangeFilter column : cmdText.getColumnDefs()) {
			columns.add(Quoter.createColumn(null, null, tableName.getName(), column.name, column.type, index++,
					column.getLength(), column.scale, false, column.nullable ? "true" : "false",
					"", "", column.defaultValue, false,
					"false", false));
		}
		TableResult tableResult = new TableResult(tableName, columns);
		storeResult(tableResult);
	}

	/**
	 * An empty data set that carries only the update count.
	 */
	private DataSet buildResult(int affected_rows) throws Exception {
		return new EmptyDataSet(connection, null).withUpdateCount(affected_rows).build();
	}

	/**
	 * Empties only this instance's cache; other proxies keep their tables.
	 */
	public void clearCache() {
		cache.clear();
	}

	/**
	 * Quotes the name unless OsUtils reports that it is already quoted.
	 */
	private static String toSqlName(String name) {
		if (!OsUtils.isQuoted(name)) {
			name = Quoter.quote(name);
		}
		return name;
	}

	/**
	 * Returns the existing entry when there is one. For an unknown table it returns null when
	 * autocreate is false. When autocreate is true, it adds and returns an entry without columns.
	 */
	private TableResult lookupResult(TableRef tableName, boolean autocreate) throws Exception {
		TableResult tableResult = null;
		// containsTable and findTable use the same two-pass match, so a true result here means
		// findTable returns non-null.
		if (cache.containsTable(tableName)) {
			tableResult = cache.findTable(tableName);
		} else if (autocreate) {
			tableResult = new TableResult(tableName, null);

			cache.add(tableResult);
		} else {
			return null;
		}
		return tableResult;
	}

	/**
	 * Keeps the input order and returns a new list, even when every row matches.
	 */
	private List<ColumnReference> filterRows(List<ColumnReference> rows, AbstractRowProcessor cmdWhere, ItemList parameters) throws Exception {
		List<ColumnReference> filterRows = new ArrayList<ColumnReference>();
		for (ColumnReference row : rows) {
			if (matchesWhere(row, cmdWhere, parameters)) {
				filterRows.add(row);
			}
		}
		return filterRows;
	}

	/**
	 * AND and OR recurse into both sides. A comparison is tested as case-insensitive string
	 * equality, or with <>, <, <=, > and >= as its operator says. Any other expression, including
	 * a null where, matches every row.
	 */
	private boolean matchesWhere(ColumnReference row, Expression ourWhere, ItemList queryArgs) throws Exception {
		if ((ourWhere instanceof BinaryExpression)) {
			if (((BinaryExpression) ourWhere).getOperator() == LogicOperator.And) {
				return (matchesWhere(row, ((BinaryExpression) ourWhere).getLeft(), queryArgs)) &&
						(matchesWhere(row, ((BinaryExpression) ourWhere).getRight(), queryArgs));
			}
			if (((BinaryExpression) ourWhere).getOperator() == LogicOperator.Or) {
				return (matchesWhere(row, ((BinaryExpression) ourWhere).getLeft(), queryArgs)) ||
						(matchesWhere(row, ((BinaryExpression) ourWhere).getRight(), queryArgs));
			}
		} else if ((ourWhere instanceof BinaryPredicate)) {
			BinaryPredicate comp = (BinaryPredicate) ourWhere;

			// A function call on either side of the comparison throws instead of being evaluated.
			if (((comp.getLeft() instanceof FunctionCall)) || ((comp.getRight() instanceof FunctionCall))) {
				throw ErrorFactory.create("", "This query expression is not supported.",
						new Object[0]);
			}

			String value = null;
			try {
				// A bound parameter named in the comparison takes precedence over the right-hand
				// constant. Any failure while resolving the value leaves it null, which then
				// matches only null row values.
				ParamInfo param = ReplicationLogger.findParameter(queryArgs,
						comp.getParameterName());
				if (param != null) {
					value = ConstantValue.format(param.getValue(), null,
							connection.getFormatSettings(), Locale.getDefault());
				} else {
					value = (comp.getRight() == null) ? null : comp.getRight()
							.getConstant().asString((String) null);
				}
			} catch (Exception e) {
				value = null;
			}

			// The column name is unquoted before the lookup. A SqlException from getValue leaves
			// rowValue null.
			String field = OsUtils.unquote(comp.getColumnName(), true);

			String rowValue = null;
			try {
				rowValue = java.util.Objects.toString(row.getValue(field), null);
			} catch (SqlException ignored) {
			}

			// A null comparison value equals only rows whose value is also null.
			boolean equal = value == null ? rowValue == null : value.equalsIgnoreCase(rowValue);
			CompareOp op = comp.getOperator();
			// NOT_EQUAL negates the equality. For example, comparing 'x' with a null row value
			// gives true, and comparing null with a null row value gives false.
			if (op == CompareOp.NOT_EQUAL) {
				return !equal;
			}
			if (op == CompareOp.SMALLER || op == CompareOp.SMALLER_EQUAL || op == CompareOp.BIGGER || op == CompareOp.BIGGER_EQUAL) {
				if (value == null || rowValue == null) {
					return false;
				}
				// Numbers are ordered by value, any other text case-insensitively.
				int order;
				try {
					// Both sides are trimmed and compared as numbers when both parse. For example,
					// row '10' against '9' is bigger numerically, though it would be smaller as
					// text. If either side does not parse, they are compared as text.
					order = new java.math.BigDecimal(rowValue.trim()).compareTo(new java.math.BigDecimal(value.trim()));
				} catch (NumberFormatException e) {
					order = rowValue.compareToIgnoreCase(value);
				}
				return op == CompareOp.SMALLER ? order < 0 : op == CompareOp.SMALLER_EQUAL ? order <= 0
						: op == CompareOp.BIGGER ? order > 0 : order >= 0;
			}
			// Equality, and any operator not handled above, uses the case-insensitive equality.
			return equal;
		}
		return true;
	}

	/** A handle of the command; the statement runs in memory when it is executed. */
	@Override
	public PreparedHandle prepare(Command command) throws Exception {
		return new PreparedHandle(command, null, null);
	}

	/**
	 * Runs a statement on the in-memory tables; params is an ItemList, or a list of NamedParam
	 * bound in order.
	 */
	public PreparedHandle.Cursor execute(DataStatement statement, Object params, int flags) throws Exception {
		// Any other params type, including null, passes a null list on. NamedParam entries are
		// converted in list order, so an element of another type throws ClassCastException.
		ItemList list = params instanceof ItemList ? (ItemList) params : null;
		if (list == null && params instanceof List) {
			list = new ItemList();
			for (Object p : (List) params) {
				NamedParam n = (NamedParam) p;
				list.add(new ParamInfo(n.getName(), n.getType(), n.getValue()));
			}
		}
		return new PreparedHandle.DataSetCursor(executeQuery(statement, list, flags));
	}

	/**
	 * Strips at most one trailing suffix, checked in the order INSERT, UPDATE, DELETE, UPSERT. For
	 * example, 'Orders@DELETE' gives 'Orders', and 'Orders@INSERT@DELETE' gives 'Orders@INSERT'.
	 */
	public static String stripOperation(String s) {
		if (s.endsWith("@INSERT")) {
			return s.substring(0, s.length() - "@INSERT".length());
		}
		if (s.endsWith("@UPDATE")) {
			return s.substring(0, s.length() - "@UPDATE".length());
		}
		if (s.endsWith("@DELETE")) {
			return s.substring(0, s.length() - "@DELETE".length());
		}
		if (s.endsWith("@UPSERT")) {
			return s.substring(0, s.length() - "@UPSERT".length());
		}
		return s;
	}

	/**
	 * Adds every field as a column, then returns the column map that TableResult now holds.
	 */
	private HashMap collectParams(TableResult tableResult, NodeList<ColumnNode> fields) {
		for (ColumnNode field : fields) {
			tableResult.addColumn(field);
		}
		return tableResult.getColumnMap();
	}

	/**
	 * A list searched linearly. Duplicate names can be added, and every lookup returns the first
	 * match.
	 */
	class ResultCache {
		private ArrayList<TableResult> results;

		public ResultCache() {
			results = new ArrayList<TableResult>();
		}

		/**
		 * Two passes: first an exact match on schema, table and name, then a match on name alone.
		 * A reference with a different schema therefore still finds a table of the same name. A
		 * null reference never matches.
		 */
		public boolean containsTable(TableRef name) {
			if (name == null) {
				return false;
			}

			for (TableResult tableResult : results) {
				if (sameTable(tableResult.getTableRef(), name)) {
					return true;
				}
			}

			for (TableResult tableResult : results) {
				if (OsUtils.equalsName(tableResult.getTableRef().getName(), name.getName())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Uses the same two passes as containsTable, so an exact match wins over an earlier entry
		 * that matches only by name.
		 */
		public TableResult findTable(TableRef name) {
			if (name == null) {
				return null;
			}

			for (TableResult tableResult : results) {
				if (sameTable(tableResult.getTableRef(), name)) {
					return tableResult;
				}
			}

			for (TableResult tableResult : results) {
				if (OsUtils.equalsName(tableResult.getTableRef().getName(), name.getName())) {
					return tableResult;
				}
			}
			return null;
		}

		public void add(TableResult item) {
			results.add(item);
		}

		public boolean remove(TableResult item) {
			return results.remove(item);
		}

		/**
		 * Removes one entry found by the same two passes; nothing happens if none matches.
		 */
		public void removeTable(TableRef name) {
			if (name == null) {
				return;
			}

			int index = -1;
			for (int i = 0; i < results.size(); i++) {
				TableResult tableResult = results.get(i);
				if (sameTable(tableResult.getTableRef(), name)) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				for (int i = 0; i < results.size(); i++) {
					TableResult tableResult = results.get(i);
					if (OsUtils.equalsName(tableResult.getTableRef().getName(), name.getName())) {
						index = i;
						break;
					}
				}
			}

			if (index == -1) {
				return;
			}
			results.remove(index);
		}

		public void clear() {
			results.clear();
		}

		/**
		 * All three parts must be equal under OsUtils.equalsName; schema alone is not enough.
		 */
		private boolean sameTable(TableRef x, TableRef y) {
			if (!OsUtils.equalsName(x.getSchema(), y.getSchema())) {
				return false;
			}
			if (!OsUtils.equalsName(x.getTable(), y.getTable())) {
				return false;
			}
			if (!OsUtils.equalsName(x.getName(), y.getName())) {
				return false;
			}
			return true;
		}
	}
}
