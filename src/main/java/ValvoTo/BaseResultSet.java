package ValvoTo;

import java.io.InputStream;
import java.sql.Types;
import java.util.Hashtable;

/**
 * ResultSet Implementation.
 */
abstract class BaseResultSet extends AbstractResultSet {

	/**
	 * The Query instance to use.
	 */
	protected SqlNode statement;

	/**
	 * The table information.
	 */
	protected PropertyPath setTableInfo;

	/**
	 * The list of columns in this table.
	 */
	protected NodeList<ColumnNode> setColumns;

	/**
	 * The column references, one entry per column in the list above.
	 */
	protected String[] columnRefs;

	/**
	 * The column resolver.
	 */
	protected ColumnResolver setRowSource;

	/**
	 * The current row.
	 */
	protected int rowIndex;

	/**
	 * The current set fetch size.
	 */
	private int fetchSize;

	/**
	 * The operation to perform with binary objects.
	 */
	private BinaryDataOperation binaryOperation;

	/**
	 * An Stream instance.
	 */
	private InputStream currentStream;
	private int streamRow;
	private int streamColumn;

	/**
	 * A cached row.
	 */
	private Object[] cachedRow;

	/**
	 * The column reference.
	 */
	private ColumnReference reference;

	/**
	 * BaseResultSet Constructor. Prepare the instance.
	 * 
	 * @param src the connection.
	 * @param statement the query instance.
	 */
	protected BaseResultSet(ConnectionContext2 src, SqlNode statement) {
		super(src, null);

		this.statement = statement;
		if (this.statement != null) {
			this.setTableInfo = this.statement.getParent();
			this.setColumns = this.statement.getColumns();
		}
		else {
			this.setTableInfo = null;
			this.setColumns = null;
		}

		// -1 means unset: no fetch size, no current row (before the first), and no open stream
		// cell.
		this.fetchSize = -1;
		this.rowIndex = -1;
		this.streamRow = -1;
		this.streamColumn = -1;

		this.columnRefs = null;
	}

	/**
	 * Initialize the instance.
	 * 
	 * @param currentCursors the cursor.
	 */
	public void initialize(Hashtable<String, CacheEntry> currentCursors)
			throws Exception {
		// A resolver injected through setRowSource is kept. It must be set before initColumns
		// runs, because that method calls resolve on it for every column.
		if (this.setRowSource == null) {
			this.setRowSource = new DefaultColumnResolver(connection, this.statement, currentCursors, connection.getBoolean(ConfigKey.FlexibleSchema, false));
		}

		initColumns(this.setColumns);

		// prepare runs after initColumns, so columnInfos and the column properties are already
		// filled in when it runs.
		prepare();
	}

	/**
	 * Set the Fetch Size.
	 * 
	 * @param fetchSize the value.
	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	/**
	 * Indicates from where the source to use when getting values.
	 * 
	 * @param setRowSource the column resolver to use.
	 */
	public void setRowSource(ColumnResolver setRowSource) {
		this.setRowSource = setRowSource;
	}

	/**
	 * Sets the reference translator instance to use.
	 * 
	 * @param reference the reference.
	 */
	public void setReference(ColumnReference reference) {
		this.reference = reference;

		// Column references are built once, on the first call. They need setColumns to be non-null
		// and each column's properties to be set, which initialize does.
		if (this.columnRefs == null) {
			initColumnRefs();
		}
	}

	public Object getCriteria() {
		return null;
	}

	public void reset(Object criteria) {
		this.rowIndex = -1;

		closeStream();
		this.streamRow = -1;
		this.streamColumn = -1;

		this.cachedRow = null;
	}

	@Override
	public abstract int getRowCount();

	@Override
	public boolean previous()
			throws Exception {
		// previous stops at row 0 and never moves back to -1.
		if (this.rowIndex > 0) {
			this.rowIndex--;
			return true;
		}

		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Check the boundaries of the new row.
		int numRows = getRowCount();
		if (this.logger != null) {
			this.logger.log(6, "[ |Q-Id]\t[SQL |ResSet] ", "QueryRS.Cursor: " + (this.rowIndex + 1) + " of " + numRows, "SQL ", "ResSet");
		}

		// rowIndex ends at numRows - 1. With zero rows, next returns false at once.
		if (this.rowIndex < numRows - 1) {
			this.rowIndex++;
			return true;
		}

		return false;
	}

	@Override
	public boolean absolute(int row)
			throws Exception {
		int numRows = getRowCount();

		// Valid rows run from -1 (before the first row) to numRows - 1.
		if (row >= -1 && row < numRows) {
			this.rowIndex = row;

			return true;
		}

		// Error.
		throw new SqlException("QueryResultSet", ErrorFactory.format("Index out of range: The index must be between 1 and {0}.", numRows));
	}

	@Override
	public void close()
			throws Exception {
		this.statement = null;
		this.setTableInfo = null;

		this.setColumns = null;

		this.fetchSize = -1;
		this.rowIndex = -1;
		this.reference = null;

		this.setRowSource = null;

		// Closing the stream also clears cachedRow and the stream position.
		closeStream();

		super.close();
	}

	//
	// Get data.
	//

	/**
	 * Returns an object of the respective type from the database being a general field.
	 * 
	 * @param columnIndex the column index.
	 * @return the object.
	 */
	@Override
	public Object getObject(int columnIndex)
			throws Exception {
		return readValue(columnIndex, -99, -1);
	}

	/**
	 * Returns an object containing the value of the cell defined by the row and column parameters.
	 * 
	 * @param columnIndex the index.
	 * @param asType the value type.
	 * @return the object.
	 */
	@Override
	public Object getObject(int columnIndex, int asType)
			throws Exception {
		return readValue(columnIndex, asType, -1);
	}

	@Override
	public int getFetchSize()
			throws Exception {
		return this.fetchSize;
	}

	@Override
	public int getRow()
			throws Exception {
		return this.rowIndex;
	}

	abstract void applyCriteria(Object criteria) throws Exception;

	protected abstract String getRawValue(int columnIndex) throws Exception;

	/**
	 * Initialize the Column References.
	 */
	private void initColumnRefs() {
		// Entries stay null for columns without an extension. readValue skips blank entries and
		// reads the raw value instead.
		this.columnRefs = new String[this.setColumns.size()];
		for (int i = 0; i < this.setColumns.size(); i++) {
			ColumnNode column = this.setColumns.get(i);

			ColumnProperties props = column.getProperties();
			if (!DriverUtils.isBlank(props.extension)) {
				this.columnRefs[i] = props.getMetadata().getColumnName();
			}
		}
	}

	/**
	 * Get the column info given the columns.
	 * 
	 * @param columns list of columns.
	 * @throws Exception if the column information cannot be retrieved.
	 */
	private void initColumns(NodeList<ColumnNode> columns) throws Exception {
		// A null column list gives an empty columnInfos array.
		int numCols = (columns == null ? 0 : columns.size());
		this.columnInfos = new ColumnMetadata[numCols];

		for (int i = 0; i < numCols; i++) {
			ColumnNode column = columns.get(i);
			ColumnMetadata colInfo = this.setRowSource.resolve(this.setTableInfo, column);
			if (colInfo == null) {
				// An unresolved column fails the whole initialization. The message uses the alias
				// when one exists.
				throw ErrorFactory.create("", "The column '{0}' was not found.", new Object[] {(column.hasAlias() ? column.getAlias() : column.getName())});
			}
			String tableName = colInfo.getTableName();
			String tableAlias = null;
			if (DriverUtils.isBlank(tableName)) {
				tableName = null;
			}
			else {
				PropertyPath tableInfo = column.getTable();
				if (tableInfo == null) {
					tableInfo = this.statement.getParent();
				}
				// The alias comes from the column's own table, then the statement's main table,
				// and finally the plain table name.
				tableAlias = tableInfo == null ? tableName : tableInfo.getAlias();
			}

			columnInfos[i] = new ColumnMetadata(ColumnInfo.create(i, tableName, tableAlias, colInfo.getColumnName(), column.getAlias(), colInfo));

			// Get the properties to use and store the conversion according to that.
			ColumnProperties props = describeColumn(column, this.columnInfos[i]);
			column.setProperties(props);
		}
	}

	/**
	 * Get the column property information for the given column.
	 * 
	 * @param column the column instance.
	 * @param colInfo the column information to use.
	 * @return a {@link ColumnProperties} instance.
	 */
	private ColumnProperties describeColumn(ColumnNode column, ColumnMetadata colInfo) {
		ColumnProperties props = new ColumnProperties(colInfo);

		// Column name and properties.
		props.name = props.getMetadata().getColumnName();

		String alias = column.getAlias();
		// Blank names and aliases become empty strings, so the lowercasing below never sees null.
		if (DriverUtils.isBlank(props.name)) {
			props.name = "";
		}
		if (DriverUtils.isBlank(alias)) {
			alias = "";
		}
		String tmpColumnName = alias.toLowerCase();

		// Read the column extension.
		String dynamicKeyword = props.getMetadata().getProperty("extension");
		if (!DriverUtils.isBlank(dynamicKeyword)) {
			props.extension = dynamicKeyword;
		}

		// Get the table name and use internal names if required.
		String tableName = props.getMetadata().getTableName();
		if (DriverUtils.isBlank(tableName) && this.setTableInfo != null) {
			tableName = this.setTableInfo.getName();
		}

		// Tables whose names start with "sys_" always keep the metadata column name.
		if (connection != null && (!DriverUtils.isBlank(tableName) && connection.getBoolean(ConfigKey.UseInternalName, false) && !tableName.toLowerCase().startsWith("sys_"))) {
			String internalColName = colInfo.getProperty("internalcolumnname");
			if (!DriverUtils.isBlank(internalColName)) {
				props.name = internalColName;
			}

		}

		// Columns that are not expressions use the lowercased alias.
		if (!(column instanceof ExpressionColumn)) {
			props.name = tmpColumnName;
		}
		// Source resolves aliases. Use the calculated name instead.
		if (connection.getBoolean(ConfigKey.SourceResolvesAliases, false) && (this.setTableInfo == null || !Quoter.isQuoted(this.setTableInfo.getName())) && column.hasAlias()) {
			props.name = tmpColumnName;
		}

		return props;
	}

	/**
	 * Get the value for the cell defined by the row and column parameters.
	 * 
	 * @param column the column index.
	 * @param intendedType the intended type to return.
	 * @param maxLength the max length of the value.
	 * @return the value.
	 */
	private Object readValue(int column, int intendedType, int maxLength)
			throws Exception {
		// Reading before the first next or absolute call throws.
		if (this.rowIndex == -1) {
			throw new SqlException("CBaseResultSet", ErrorFactory.format("You must iterate through the result set and check for the next row before reading from it."));
		}
		Object result = null;

		ColumnMetadata colInfo = null;
		// -99 means "use the column's declared type", which also fills colInfo.
		if (intendedType == -99) {
			colInfo = this.columnInfos[column];
			intendedType = colInfo.getDataType();
		}

		// Deal with the number of digits.
		switch (intendedType) {
			case Types.NUMERIC :
			case Types.DECIMAL :
			case Types.FLOAT :
			case Types.DOUBLE :
				// A maxLength of -1 is replaced by the column size only for the four numeric
				// types. Other types pass -1 to the converter.
				if (maxLength == -1) {
					if (colInfo == null) {
						colInfo = this.columnInfos[column];
					}
					maxLength = colInfo.getColumnSize();
				}
				break;
			default :
				break;
		}

		// Column references.
		if (this.columnRefs != null) {
			String columnRef = this.columnRefs[column];
			if (!DriverUtils.isBlank(columnRef)) {
				return this.reference.getValue(columnRef);
			}
		}

		String value = getRawValue(column);

		// If the data is binary, use the direct input stream access.
		if (colInfo == null) {
			colInfo = this.columnInfos[column];
		}
		if ((intendedType == Types.BINARY || intendedType == Types.VARBINARY || intendedType == Types.LONGVARBINARY) && (colInfo.getDataType() == Types.BINARY || colInfo.getDataType() == Types.VARBINARY) && colInfo.getStorageType() == 3) {
			// Read the field as a stream.
			BinaryDataOperation bop = getBinaryOperation();
			// Without a configured binary operation, binary columns fall through to ordinary
			// conversion.
			if (bop != null) {
				return readStream(bop, colInfo, column, value);
			}
		}

		// Parse Type.
		try {
			result = this.converters[column].convert(value, intendedType, maxLength);
		}
		catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Error obtaining value '" + value + "' for column '" + colInfo.getColumnName() + "'. ");
			msg.append("Failed to convert " + " to datatype: '" + Quoter.getTypeName(intendedType) + "'. The original datatype of the column is: '" + Quoter.getTypeName(colInfo.getDataType()) + "'.");
			msg.append(" Original Exception: " + DriverUtils.getMessage(e));
			// When the type ignores conversion errors, the cell reads as null and the error is
			// only logged.
			if (ignoresConversionErrors(intendedType)) {
				result = null;
				if (this.logger != null) {
					this.logger.log(0, "[ |Q-Id]\t[SQL |Transc] ", msg.toString(), "SQL ", "Transc");
				}
			}
			else {
				throw new SqlException("", msg.toString(), e);
			}
		}

		return result;
	}

	//
	// Files.
	//

	/**
	 * Return the input stream for the configured cells.
	 * 
	 * @param bop the BinaryDataOperation instance.
	 * @param colInfo the column metadata.
	 * @param column the column index.
	 * @param value the value.
	 * @return an InputStream instance.
	 */
	private Object readStream(BinaryDataOperation bop, ColumnMetadata colInfo, int column, String value)
			throws Exception {
		// A stream that was already handed out for this cell cannot be read again.
		if (this.currentStream != null) {
			// Each stream cell can be handed out once. Asking again for the same row and column
			// throws, and moving to another cell closes the old stream first.
			if (this.streamRow == getRow() && this.streamColumn == column) {
				throw new SqlException("QueryResultSet", ErrorFactory.format("The data has been accessed and is not available for this column or parameter."));
			}
			else {
				closeStream();
			}
		}

		// Now use the given binary data operation to open a stream to the data to be read.
		InputStream stream = null;

		ColumnReference rowValues = ColumnReferenceFactory.createDefault();
		rowValues.put("Value", value);
		// If the connection is not a Config, the stream stays null, but the cell is still recorded
		// as read.
		if (connection instanceof Config) {
			stream = bop.openStream((Config)connection, colInfo, rowValues);
		}

		// Update the reading position.
		this.streamRow = getRow();
		this.streamColumn = column;
		this.currentStream = stream;

		return stream;
	}

	/**
	 * Close the input stream.
	 */
	private void closeStream() {
		if (this.currentStream != null) {
			try {
				this.currentStream.close();
			}
			catch (Exception e) {
				// skip
			}
			finally {
				this.currentStream = null;
			}
		}

		this.streamRow = -1;
		this.streamColumn = -1;

		this.cachedRow = null;
	}

	/**
	 * Get the operation to use to get file streams.
	 * 
	 * @return a class with the operation to use.
	 */
	private BinaryDataOperation getBinaryOperation()
			throws Exception {
		// The operation is created once per result set from a configured Class. Reflective
		// newInstance needs an accessible no-argument constructor.
		if (this.binaryOperation == null) {
			Object binoperc = connection.get(ConfigKey.BinaryDataOperation);
			if (binoperc != null) {
				this.binaryOperation = (BinaryDataOperation)((Class<?>)binoperc).newInstance();
			}
		}

		return this.binaryOperation;
	}
}
