/*
 * Serves schema metadata, transaction control, statement execution and batching for a MySQL server
 * over one ConnectionOptions link that open creates and close drops. Metadata methods build
 * INFORMATION_SCHEMA queries with values quoted by quoteString, run them through ConnectionContext
 * and map the rows into info objects. When ConfigUtil.isSchemaAsCatalog holds, they put the
 * database name in the schema field instead of the catalog field. Statements go through prepare
 * and then executeQuery or execute; prepare may return a statement bound to a separate connection,
 * and executeQuery rewrites NativeQuery calls and arms a timeout before it sends plain SQL, a
 * procedure call or a prepared call plan. Batching keeps BatchItem groups and a running row count
 * that executeBatch, getUpdateCount and getBatchError read until clearBatch resets them.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MysqlMetadataConnection implements TransactionalConnection, DataContext {
	/**
	 * Isolation codes accepted by setIsolationLevel, which maps NO_ISOLATION to the same
	 * REPEATABLE READ text as ISOLATION_REPEATABLE_READ; getIsolationLevel returns NO_ISOLATION.
	 * FLAG_16 and FLAG_16M are not among the values setIsolationLevel accepts, so passing them
	 * throws.
	 */
	public static final int NO_ISOLATION = -1;
	public static final int FLAG_16 = 16;
	public static final int ISOLATION_READ_UNCOMMITTED = 256;
	public static final int ISOLATION_READ_COMMITTED = 4096;
	public static final int ISOLATION_REPEATABLE_READ = 65536;
	public static final int ISOLATION_SERIALIZABLE = 1048576;
	public static final int FLAG_16M = 16777216;
	/**
	 * Null until open succeeds, and null again after close or a failed open; nearly every method
	 * here first requires it to be non-null and open.
	 */
	protected ConnectionOptions connection;
	/**
	 * Supplies every connection setting. initSql reads it to build the foreign key SQL, so that
	 * SQL follows the properties that were in force at the last initSql call.
	 */
	private ConnectionProperties4 properties;
	private ColumnInfo3[] columns;
	/**
	 * Batched statements in the order they were added; consecutive adds with the same SQL text
	 * share one item. addBatch creates the list on first use, and executeBatch keeps it, so update
	 * counts and errors stay readable.
	 */
	private List<BatchItem> batchItems;
	/**
	 * Total parameter sets added across all batch items; it sizes the array that executeBatch
	 * returns and bounds the indexes that getUpdateCount and getBatchError accept.
	 */
	private int batchCount = 0;
    /**
     * One daemon timer shared by every statement of this instance to fire query cancellations; as
     * a daemon thread it does not keep the JVM running.
     */
    private final Timer timer = new Timer(true);

   	/**
   	 * Foreign key query for servers whose major version is 8 or more; getForeignKeys replaces {0}
   	 * and {1} with a schema filter and a table filter.
   	 */
   	private String foreignKeySql;

	/**
	 * Foreign key query for older servers; it finds foreign key columns by a non-null referenced
	 * column instead of a constraint join, and it reports PK_NAME as NULL.
	 */
	private String foreignKeySqlLegacy;
	/**
	 * initSql runs here, so both foreign key queries exist before getForeignKeys can be called.
	 */
	public MysqlMetadataConnection(ConnectionProperties4 connectionProperties) {
		this.properties = connectionProperties;
		this.initSql();
	}

	/**
	 * Only replaces the properties. The foreign key SQL keeps the schema-as-catalog choice from
	 * the last initSql call until initSql runs again, and an open connection keeps the settings it
	 * was created with.
	 */
	public void setProperties(ConnectionProperties4 properties) {
		this.properties = properties;
	}

	/**
	 * When schema-as-catalog holds, the schema names go to PKTABLE_SCHEM and FKTABLE_SCHEM and the
	 * CAT columns are NULL; otherwise it is the reverse. The modern query joins TABLE_CONSTRAINTS
	 * to keep only FOREIGN KEY constraints, and it takes the first UNIQUE or PRIMARY KEY
	 * constraint of the referenced table as PK_NAME. The column order matters, because
	 * getForeignKeys reads the results by position 0 to 10.
	 */
	public void initSql() {
		this.foreignKeySql = "SELECT " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "NULL" : "A.REFERENCED_TABLE_SCHEMA") + " AS PKTABLE_CAT, " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "A.REFERENCED_TABLE_SCHEMA" : "NULL") + " AS PKTABLE_SCHEM, " + "A.REFERENCED_TABLE_NAME AS PKTABLE_NAME, " + "A.REFERENCED_COLUMN_NAME AS PKCOLUMN_NAME, " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "NULL" : "A.TABLE_SCHEMA") + " AS FKTABLE_CAT, " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "A.TABLE_SCHEMA" : "NULL") + " AS FKTABLE_SCHEM, " + "A.TABLE_NAME AS FKTABLE_NAME, " + "A.COLUMN_NAME AS FKCOLUMN_NAME, " + "A.CONSTRAINT_NAME AS FK_NAME, " + "(SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = A.REFERENCED_TABLE_SCHEMA AND TABLE_NAME = A.REFERENCED_TABLE_NAME AND CONSTRAINT_TYPE IN ('UNIQUE', 'PRIMARY KEY') LIMIT 1) AS PK_NAME, " + "A.ORDINAL_POSITION AS KEY_SEQ " + "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE A JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS B USING (TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME) " + "WHERE B.CONSTRAINT_TYPE = 'FOREIGN KEY' AND {0} AND {1}";
		this.foreignKeySqlLegacy = "SELECT " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "NULL" : "A.REFERENCED_TABLE_SCHEMA") + " AS PKTABLE_CAT, " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "A.REFERENCED_TABLE_SCHEMA" : "NULL") + " AS PKTABLE_SCHEM, " + "A.REFERENCED_TABLE_NAME AS PKTABLE_NAME, " + "A.REFERENCED_COLUMN_NAME AS PKCOLUMN_NAME, " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "NULL" : "A.TABLE_SCHEMA") + " AS FKTABLE_CAT, " + (ConfigUtil.isSchemaAsCatalog(this.properties) ? "A.TABLE_SCHEMA" : "NULL") + " AS FKTABLE_SCHEM, " + "A.TABLE_NAME AS FKTABLE_NAME, " + "A.COLUMN_NAME AS FKCOLUMN_NAME, " + "A.CONSTRAINT_NAME AS FK_NAME, " + "NULL AS PK_NAME, " + "A.ORDINAL_POSITION AS KEY_SEQ " + "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE A " + "WHERE A.REFERENCED_COLUMN_NAME IS NOT NULL AND {0} AND {1}";
	}
	
	@Override
	public boolean isAutoCommit() throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}
		this.checkConnection(this.connection);
		ResultSetImpl resultSet = null;

		try {
			ConnectionContext statement2 = new ConnectionContext("SELECT @@session.autocommit", 1, this.connection);
			resultSet = statement2.executeQuery();
			boolean autoCommit;
			if (resultSet.next()) {
				autoCommit = 1 == ((Integer)resultSet.getValue(0, 4)).intValue();
				return autoCommit;
			} else {
				autoCommit = false;
				return autoCommit;
			}
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}

		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		try {
			ConnectionContext statement2 = new ConnectionContext("SET autocommit=" + (autoCommit ? "1" : "0"), 1, this.connection);
			statement2.executeUpdate();
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}
	}

	@Override
	public void begin() throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}
		this.checkConnection(this.connection);

		try {
			new ConnectionContext("BEGIN", 1, this.connection).executeUpdate();
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}
	}

	@Override
	public void commit() throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}
		this.checkConnection(this.connection);

		try {
			new ConnectionContext("COMMIT", 1, this.connection).executeUpdate();
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}
	}

	@Override
	public void rollback() throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}
		this.checkConnection(this.connection);

		try {
			new ConnectionContext("ROLLBACK", 1, this.connection).executeUpdate();
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}
	}

	@Override
	public int getIsolationLevel() throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		return -1;
	}

	@Override
	public void setIsolationLevel(int isolationLevel) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		String mode;
		switch (isolationLevel) {
			case -1:
			case 65536:
				mode = "REPEATABLE READ";
				break;
			case 256:
				mode = "READ UNCOMMITTED";
				break;
			case 4096:
				mode = "READ COMMITTED";
				break;
			case 1048576:
				mode = "SERIALIZABLE";
				break;
			default:
				throw new SqlException("DataContext", ErrorFactory.format("Feature is not supported.", new Object[]{""}));
		}

		try {
			new ConnectionContext("SET SESSION TRANSACTION ISOLATION LEVEL " + mode, 1, this.connection).executeUpdate();
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}
	}

	@Override
	public void releaseResources() throws Exception {

	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		if (this.connection == null) {
			String authScheme = this.properties.getProperty("authscheme");
			if (OsUtils.isEqual(authScheme, "AzureAD") || OsUtils.isEqual(authScheme, "AzurePassword") || OsUtils.isEqual(authScheme, "AzureMSI")) {
				String initAuth = this.properties.getProperty("initiateoauth");
				String token = this.properties.getProperty("oauthaccesstoken");
				if(OsUtils.isEmpty(token)){
					if(OsUtils.isEqual(initAuth,"OFF")){
						return new CatalogInfo[0];
					}
					throw new SqlException("DataContext", "The token for Azure doesn't exists.");
				}
			}
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		return ConfigUtil.isSchemaAsCatalog(this.properties) ? new CatalogInfo[0] : this.fetchDatabases();
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		if (this.connection == null) {
			String authScheme = this.properties.getProperty("authscheme");
			if (OsUtils.isEqual(authScheme, "AzureAD") || OsUtils.isEqual(authScheme, "AzurePassword") || OsUtils.isEqual(authScheme, "AzureMSI")) {
				String initAuth = this.properties.getProperty("initiateoauth");
				String token = this.properties.getProperty("oauthaccesstoken");
				if(OsUtils.isEmpty(token)){
					if(OsUtils.isEqual(initAuth,"OFF")){
						return new SchemaInfo[0];
					}
					throw new SqlException("DataContext", "The token for Azure doesn't exists.");
				}
			}
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		ArrayList<SchemaInfo> schemas = new ArrayList();
		if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
			for (CatalogInfo catalogInfo : this.fetchDatabases()) {
				SchemaInfo schema = new SchemaInfo(null, catalogInfo.getName(), null);
				schemas.add(schema);
			}

			return schemas.toArray(new SchemaInfo[schemas.size()]);
		} else {
			return new SchemaInfo[0];
		}
	}

	@Override
	public TableInfo[] getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws Exception {
		if (types == null || types.length == 0) {
			types = new String[]{"TABLE", "VIEW"};
		}

		TableListBuilder tables = new TableListBuilder();

		for (String type : types) {
			if (OsUtils.isEqual("TABLE", type)) {
				tables.add(this.fetchTables(catalog, schemaPattern, tablePattern, "TABLE"));
			} else if (OsUtils.isEqual("VIEW", type)) {
				tables.add(this.fetchViews(catalog, schemaPattern, tablePattern));
			} else if (OsUtils.isEqual("SYSTEM VIEW", type)) {
				tables.add(this.fetchTables(catalog, schemaPattern, tablePattern, "SYSTEM VIEW"));
			}
		}

		return tables.build();
	}

	/**
	 * Lists tables of one type from INFORMATION_SCHEMA.TABLES. The schema to filter on comes from
	 * schemaPattern in schema-as-catalog mode and from catalog otherwise. A null name falls back
	 * to the connection's current database, and the schema filter is added only when
	 * OsUtils.isEmpty rejects the name.
	 */
	public TableInfo[] fetchTables(String catalog, String schemaPattern, String tablePattern, String tableType) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}
		this.checkConnection(this.connection);
		String catalogName = ConfigUtil.isSchemaAsCatalog(this.properties) ? schemaPattern : catalog;
		if (catalogName == null) {
			catalogName = this.connection.getDatabase();
		}

		String typeCondition = null;
		// TABLE accepts both BASE TABLE and SYSTEM VERSIONED rows, and SYSTEM VIEW matches only
		// that type; for any other tableType no WHERE clause is written.
		if (OsUtils.isEqual("TABLE", tableType)) {
			typeCondition = "(TABLE_TYPE='BASE TABLE' OR TABLE_TYPE='SYSTEM VERSIONED')";
		} else if (OsUtils.isEqual("SYSTEM VIEW", tableType)) {
			typeCondition = "TABLE_TYPE='SYSTEM VIEW'";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT TABLE_CATALOG AS `catalog`, TABLE_SCHEMA AS `schema`, TABLE_NAME AS `name`, TABLE_COMMENT AS `remarks` FROM INFORMATION_SCHEMA.TABLES");
		if (!OsUtils.isEmpty(typeCondition)) {
			builder.append(" WHERE ").append(typeCondition);
		}

		// This filter starts with AND, so it depends on the WHERE clause written for the type
		// condition; getTables passes only TABLE or SYSTEM VIEW, and both of them write one.
		if (!OsUtils.isEmpty(catalogName)) {
			builder.append(" AND TABLE_SCHEMA = ").append(quoteString(catalogName, "'")).append(" ");
		}

		// Result columns are 0-based; TABLE_CATALOG at position 0 is not read, and the
		// TABLE_SCHEMA value at position 1 fills the catalog field or the schema field.
		int schemaColumn = 1;
		int nameColumn = 2;
		int remarksColumn = 3;
		ConnectionContext statement = new ConnectionContext(builder.toString(), 1, this.connection);
		ResultSetImpl resultset = null;

		try {
			resultset = statement.executeQuery();
			ArrayList<TableInfo> tables = new ArrayList();

			// Each row yields one TableInfo: TABLE_SCHEMA goes into the catalog field, or into the
			// schema field when schema-as-catalog holds, and the other field stays null.
			while (resultset.next()) {
				String rcatalog = (String) resultset.getValue(schemaColumn, 12);
				String catalogx;
				String schemax;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemax = rcatalog;
				} else {
					catalogx = rcatalog;
					schemax = null;
				}

				String name = (String) resultset.getValue(nameColumn, 12);
				String remarks = (String) resultset.getValue(remarksColumn, 12);
				TableInfo table = new TableInfo(catalogx, schemax, name, tableType, null, remarks, false, null);
				tables.add(table);
			}

			return tables.toArray(new TableInfo[tables.size()]);
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}

		}
	}

	/**
	 * Lists views from INFORMATION_SCHEMA.VIEWS and resolves the schema the same way fetchTables
	 * does, but here the schema filter opens the WHERE clause itself. Only the schema and the name
	 * are read back, so view rows carry no remarks, and every row gets the type VIEW.
	 */
	public TableInfo[] fetchViews(String catalog, String schemaPattern, String tablePattern) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}
		this.checkConnection(this.connection);
		String _catalog = ConfigUtil.isSchemaAsCatalog(this.properties) ? schemaPattern : catalog;

		if (_catalog == null) {
			_catalog = this.connection.getDatabase();
		}

		StringBuilder builder = new StringBuilder();
		builder.append("select TABLE_CATALOG AS `catalog`, TABLE_SCHEMA AS `schema`, TABLE_NAME AS `name`, IS_UPDATABLE, VIEW_DEFINITION AS definition FROM INFORMATION_SCHEMA.VIEWS");
		if (!OsUtils.isEmpty(_catalog)) {
			builder.append(" WHERE TABLE_SCHEMA = ").append(quoteString(_catalog, "'")).append(" ");
		}

		int schemaColumn = 1;
		int nameColumn = 2;
		ConnectionContext statement = new ConnectionContext(builder.toString(), 1, this.connection);
		ResultSetImpl resultset = null;

		try {
			resultset = statement.executeQuery();
			ArrayList<TableInfo> tables = new ArrayList();
			int row = 0;

			while (resultset.next()) {
				String rcatalog = (String) resultset.getValue(schemaColumn, 12);
				String catalogx;
				String schemax;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemax = rcatalog;
				} else {
					catalogx = rcatalog;
					schemax = null;
				}

				String name = (String) resultset.getValue(nameColumn, 12);
				TableInfo table = new TableInfo(catalogx, schemax, name, "VIEW", null, null, false, null);
				tables.add(table);
			}

			return tables.toArray(new TableInfo[tables.size()]);
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}

		}
	}

	@Override
	public ColumnInfo3[] getColumns(String catalog, String schemaPattern, String tablePattern) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		String catalogName = ConfigUtil.isSchemaAsCatalog(this.properties) ? schemaPattern : catalog;
		if (catalogName == null) {
			catalogName = this.connection.getDatabase();
		}

		StringBuilder builder = new StringBuilder();
		builder.append(
				"SELECT c.TABLE_SCHEMA AS `catalogname`, c.TABLE_NAME AS `tablename`, c.COLUMN_NAME AS `columnname`, c.DATA_TYPE AS `datatype`, c.COLUMN_TYPE AS `columntype`, c.IS_NULLABLE, c.COLUMN_KEY, c.CHARACTER_MAXIMUM_LENGTH as `columnsize`, c.NUMERIC_PRECISION as `precision`, c.NUMERIC_SCALE as `scale`, c.EXTRA as `extra`, c.COLUMN_COMMENT as `description` ");
		builder.append("FROM INFORMATION_SCHEMA.COLUMNS c  ");
		builder.append("WHERE ");
		builder.append("c.TABLE_NAME = ").append(quoteString(tablePattern, "'")).append(" ");
		if (!OsUtils.isEmpty(catalogName)) {
			builder.append("AND c.TABLE_SCHEMA = ").append(quoteString(catalogName, "'")).append(" ");
		}

		builder.append(" ORDER BY c.ORDINAL_POSITION");
		int catalogColumn = 0;
		int tableColumn = 1;
		int nameColumn = 2;
		int dataTypeColumn = 3;
		int columnTypeColumn = 4;
		int nullableColumn = 5;
		int keyColumn = 6;
		int sizeColumn = 7;
		int precisionColumn = 8;
		int scaleColumn = 9;
		int extraColumn = 10;
		int descriptionColumn = 11;
		// For numeric codes, the column sizes come from the configured TypeMapper when the
		// properties are a Config; otherwise a DefaultTypeMapper built with null supplies them.
		TypeMapper typeMapper;
		if (this.properties instanceof Config) {
			typeMapper = ((Config) this.properties).getTypeMapper();
		} else {
			typeMapper = new DefaultTypeMapper(null);
		}

		ConnectionContext statement = new ConnectionContext(builder.toString(), 1, this.connection);
		ResultSetImpl resultset = null;

		try {
			resultset = statement.executeQuery();
			ArrayList<ColumnInfo3> columns = new ArrayList();
			int row = 0;
			// A one-element array that is passed to parseColumnType and then read by the switch
			// below; the same array is reused for every row.
			boolean[] isUnsigned = new boolean[1];

			while (resultset.next()) {
				// DATA_TYPE gives the base type, and COLUMN_TYPE contributes only the UNSIGNED
				// marker: DATA_TYPE int with COLUMN_TYPE int(10) unsigned gives the type name INT
				// UNSIGNED, which is stored under the SystemDataType attribute. Both values must
				// be non-null, because toUpperCase is called on them.
				String nativeType = ((String) resultset.getValue(dataTypeColumn, 12)).toUpperCase();
				int typeCode = MessageReader.parseColumnType(nativeType, isUnsigned);
				String columntype = ((String) resultset.getValue(columnTypeColumn, 12)).toUpperCase();
				String typeName = nativeType;
				if (columntype.indexOf("UNSIGNED") > -1) {
					typeName = typeName + " UNSIGNED";
				}

				String name = (String) resultset.getValue(nameColumn, 12);
				boolean nullable = OsUtils.isEqual("YES", (String) resultset.getValue(nullableColumn, 12));
				boolean primaryKey = OsUtils.isEqual("PRI", (String) resultset.getValue(keyColumn, 12));
				String table = (String) resultset.getValue(tableColumn, 12);
				String rcatalog = (String) resultset.getValue(catalogColumn, 12);
				String catalogx;
				String schemax;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemax = rcatalog;
				} else {
					catalogx = rcatalog;
					schemax = null;
				}

				int dataType;
				int columnSize;
				int precision;
				int scale;
				// The parsed type code picks the reported data type code and decides how size,
				// precision and scale are filled. Numeric codes take their size from the
				// TypeMapper and their precision or scale from NUMERIC_PRECISION and
				// NUMERIC_SCALE, with scale fixed at 0 for integer codes. Date and time codes use
				// fixed widths of 19, 10 or 8. Character codes use CHARACTER_MAXIMUM_LENGTH as
				// both size and precision. Values that parseInt cannot read take the default -1,
				// and any code not listed falls to 2000 with a size of zero.
				switch (typeCode) {
					case 0:
					case 246:
						dataType = 3;
						columnSize = typeMapper.mapType(dataType);
						precision = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = OsUtils.parseInt((String) resultset.getValue(scaleColumn, 12), -1);
						break;
					case 1:
						dataType = -6;
						columnSize = typeMapper.mapType(dataType);
						precision = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = 0;
						break;
					case 2:
					case 13:
						dataType = 5;
						columnSize = typeMapper.mapType(dataType);
						precision = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = 0;
						break;
					case 3:
					case 9:
						dataType = 4;
						columnSize = typeMapper.mapType(dataType);
						precision = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = 0;
						break;
					case 4:
						dataType = 6;
						columnSize = typeMapper.mapType(dataType);
						precision = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = OsUtils.parseInt((String) resultset.getValue(scaleColumn, 12), -1);
						break;
					case 5:
						dataType = 8;
						columnSize = typeMapper.mapType(dataType);
						precision = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = OsUtils.parseInt((String) resultset.getValue(scaleColumn, 12), -1);
						break;
					case 7:
					case 12:
					case 17:
					case 18:
						dataType = 93;
						columnSize = 19;
						precision = 19;
						scale = -1;
						break;
					case 8:
						dataType = -5;
						columnSize = typeMapper.mapType(dataType);
						precision = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = 0;
						break;
					case 10:
					case 14:
						dataType = 91;
						columnSize = 10;
						precision = 10;
						scale = -1;
						break;
					case 11:
					case 19:
						dataType = 92;
						columnSize = 8;
						precision = 8;
						scale = -1;
						break;
					case 16:
						dataType = -7;
						precision = columnSize = OsUtils.parseInt((String) resultset.getValue(precisionColumn, 12), -1);
						scale = -1;
						break;
					case 247:
					case 248:
						dataType = 1;
						precision = columnSize = OsUtils.parseInt((String) resultset.getValue(sizeColumn, 12), -1);
						scale = -1;
						break;
					case 249:
						// For these string-like codes, the isUnsigned flag from parseColumnType
						// chooses between two data type codes; this flag is separate from the
						// UNSIGNED text added to typeName.
						dataType = isUnsigned[0] ? -2 : 12;
						precision = columnSize = OsUtils.parseInt((String) resultset.getValue(sizeColumn, 12), -1);
						scale = -1;
						break;
					case 250:
					case 251:
					case 252:
						dataType = isUnsigned[0] ? -4 : 12;

						// Only this branch guards the length read. If the read throws, or the
						// length parses to -1 or below, size and precision both become
						// Integer.MAX_VALUE, so a missing length reads as unbounded rather than as
						// -1.
						try {
							precision = columnSize = OsUtils.parseInt((String) resultset.getValue(sizeColumn, 12), -1);
						} catch (Exception ex) {
							columnSize = -1;
							precision = -1;
						}

						if (precision <= -1) {
							columnSize = Integer.MAX_VALUE;
							precision = Integer.MAX_VALUE;
						}

						scale = -1;
						break;
					case 253:
						dataType = isUnsigned[0] ? -3 : 12;
						precision = columnSize = OsUtils.parseInt((String) resultset.getValue(sizeColumn, 12), -1);
						scale = -1;
						break;
					case 254:
						dataType = isUnsigned[0] ? -2 : 1;
						precision = columnSize = OsUtils.parseInt((String) resultset.getValue(sizeColumn, 12), -1);
						scale = -1;
						break;
					case 255:
						dataType = -2;
						columnSize = 25;
						precision = 25;
						scale = -1;
						break;
					default:
						dataType = 2000;
						columnSize = 0;
						precision = 0;
						scale = -1;
						break;
				}

				// EXTRA may hold several comma-separated flags, and the column counts as
				// auto-increment if any piece equals AUTO_INCREMENT; a null split result leaves
				// the flag false. notifyReplication later uses this flag to choose the column that
				// receives an insert id.
				boolean autoIncrement = false;
				String[] values = OsUtils.split((String) resultset.getValue(extraColumn, 12), ",");
				if (values != null) {
					for (String value : values) {
						if (OsUtils.isEqual("AUTO_INCREMENT", value)) {
							autoIncrement = true;
							break;
						}
					}
				}

				String description = (String) resultset.getValue(descriptionColumn, 12);
				// Attributes form a flat key/value list; here it holds the key SystemDataType
				// followed by the native type name.
				List attributes = new ArrayList();
				attributes.add("SystemDataType");
				attributes.add(typeName);
				ColumnInfo3 column = new ColumnInfo3(row++, catalogx, schemax, table, name, dataType, 0, columnSize, precision, scale, false, false, false, nullable, false, primaryKey, autoIncrement, description, null, attributes);
				columns.add(column);
			}

			return columns.toArray(new ColumnInfo3[columns.size()]);
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}
		}
	}

	@Override
	public IndexInfo2[] getIndexInfo(String catalog, String schema, String table) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);

		String catalogName = ConfigUtil.isSchemaAsCatalog(this.properties) ? schema : catalog;
		if(catalogName == null){
			catalogName = this.connection.getDatabase();
		}

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT `TABLE_SCHEMA` AS `TABLE_CAT`, NULL AS `TABLE_SCHEM`, `TABLE_NAME`, `NON_UNIQUE`, NULL AS `INDEX_QUALIFIER`, `INDEX_NAME`, 3 AS `TYPE`, `SEQ_IN_INDEX` AS `ORDINAL_POSITION`, `COLUMN_NAME`, `COLLATION` AS `ASC_OR_DESC`, `CARDINALITY`, 0 AS `PAGES`, NULL AS `FILTER_CONDITION` FROM `INFORMATION_SCHEMA`.`STATISTICS` ");
		builder.append("WHERE ").append("`TABLE_NAME` = ").append(quoteString(table, "'")).append(" ");
		if (!OsUtils.isEmpty(catalogName)) {
			builder.append("AND `TABLE_SCHEMA` = ").append(quoteString(catalogName, "'")).append(" ");
		}

		builder.append("ORDER BY `NON_UNIQUE`, `INDEX_NAME`, `SEQ_IN_INDEX`");
		int catalogColumn = 0;
		int tableColumn = 2;
		int nonUniqueColumn = 3;
		int qualifierColumn = 4;
		int indexNameColumn = 5;
		int typeColumn = 6;
		int positionColumn = 7;
		int columnNameColumn = 8;
		int ascOrDescColumn = 9;
		int cardinalityColumn = 10;
		int pagesColumn = 11;
		int filterColumn = 12;
		ResultSetImpl resultset = null;
		ArrayList indexes = new ArrayList();
		ConnectionContext statement = new ConnectionContext(builder.toString(), 1, this.connection);

		try {
			resultset = statement.executeQuery();

			while(resultset.next()) {
				String rcatalog = (String)resultset.getValue(catalogColumn, 12);
				String catalogx;
				String schemax;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemax = rcatalog;
				} else {
					catalogx = rcatalog;
					schemax = null;
				}

				String tableName = (String)resultset.getValue(tableColumn, 12);
				String nonunique = (String)resultset.getValue(nonUniqueColumn, 12);
				// NON_UNIQUE 0 means unique; a value that parseInt cannot read takes the default 0
				// and so also counts as unique. Only the index named PRIMARY is flagged as the
				// primary key.
				boolean unique = OsUtils.parseInt(nonunique, 0) == 0;
				String qualifier = (String)resultset.getValue(qualifierColumn, 12);
				String indexname = (String)resultset.getValue(indexNameColumn, 12);

				boolean primaryKey = false;
				if (OsUtils.isEqual(indexname,"PRIMARY")) {
					primaryKey = true;
				}

				// The query selects the literal 3 as TYPE, and the parse default is also 3, so
				// itype is 3 either way.
				int itype = OsUtils.parseInt((String)resultset.getValue(typeColumn, 12), 3);
				int position = OsUtils.parseInt((String)resultset.getValue(positionColumn, 12), 0);
				String columnName = (String)resultset.getValue(columnNameColumn, 12);
				String ascOrDesc = (String)resultset.getValue(ascOrDescColumn, 12);
				OsUtils.parseInt((String)resultset.getValue(cardinalityColumn, 12), 0);
				OsUtils.parseInt((String)resultset.getValue(pagesColumn, 12), 0);
				String expression = (String)resultset.getValue(filterColumn, 12);
				// SEQ_IN_INDEX starts at 1, and position - 1 stores it zero-based: the second
				// column of an index is stored as 1, and a position that cannot be parsed (default
				// 0) is stored as -1.
				IndexInfo2 indexInfo = new IndexInfo2(catalogx, schemax, tableName, indexname, columnName, unique, primaryKey, itype, ascOrDesc, position - 1, null);
				indexes.add(indexInfo);
			}
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}

		}

		return (IndexInfo2[])indexes.toArray(new IndexInfo2[indexes.size()]);
	}

	@Override
	public ProcedureInfo[] getProcedures(String catalog, String schemaPattern, String procedurePattern) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		String catalogName = ConfigUtil.isSchemaAsCatalog(this.properties) ? schemaPattern : catalog;
		if (catalogName == null) {
			catalogName = this.connection.getDatabase();
		}

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT routine_name as name, routine_schema as `schema`, routine_type as type, routine_catalog as catalog FROM INFORMATION_SCHEMA.Routines WHERE ROUTINE_TYPE='PROCEDURE'");
		if (!OsUtils.isEmpty(catalogName)) {
			builder.append(" AND routine_schema = ").append(quoteString(catalogName, "'")).append(" ");
		}

		int nameColumn = 0;
		int schemaColumn = 1;
		int typeColumn = 2;
		ConnectionContext statement = new ConnectionContext(builder.toString(), 1, this.connection);
		ResultSetImpl resultset = null;

		try {
			resultset = statement.executeQuery();
			ArrayList<ProcedureInfo> procedures = new ArrayList();
			int row = 0;

			while(resultset.next()) {
				String rcatalog = (String)resultset.getValue(schemaColumn, 12);
				String catalogx;
				String schemal;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemal = rcatalog;
				} else {
					catalogx = rcatalog;
					schemal = null;
				}

				String name = (String)resultset.getValue(nameColumn, 12);
				String ptype = (String)resultset.getValue(typeColumn, 12);
				ProcedureInfo procedure = new ProcedureInfo(catalogx, schemal, name, ptype, null, null);
				procedures.add(procedure);
			}

			return procedures.toArray(new ProcedureInfo[procedures.size()]);
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}

		}
	}

	@Override
	public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schemaPattern, String procedurePattern) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		if (procedurePattern.equals("SYS_COM_BINLOG_DUMP")) {
			return BinlogDumpCommand.getResultColumns();
		}

		if (!this.connection.isVersionAtLeast(5, 5, 3)) {
			return this.fetchProcedureColumns(catalog,schemaPattern,procedurePattern);
		} else {
			boolean supportsDateTimePrecision = false;
			if (this.connection.isVersionAtLeast(5, 6, 0)) {
				supportsDateTimePrecision = true;
			}

			return this.fetchProcedureParams(catalog, schemaPattern, procedurePattern, supportsDateTimePrecision);
		}
	}

	@Override
	public DataStatement prepare(Command logicalPlan) throws Exception {
		if (this.connection == null) {
			String authScheme = this.properties.getProperty("authscheme");
			if (OsUtils.isEqual(authScheme, "AzureAD") || OsUtils.isEqual(authScheme, "AzurePassword") || OsUtils.isEqual(authScheme, "AzureMSI")) {
				String initAuth = this.properties.getProperty("initiateoauth");
				String token = this.properties.getProperty("oauthaccesstoken");
				if(OsUtils.isEmpty(token)){
					if(OsUtils.isEqual(initAuth,"OFF")){
						return null;
					}
					throw new SqlException("DataContext", "The token for Azure doesn't exists.");
				}
			}
			throw new SqlException("DataContext", "The connection is not open.");
		}

		ConnectionOptions con = null;
		if(this.connection.isShared()){
			// use a separate connection when the current one is shared
			con = MysqlMetadataConnection.createConnection(this.properties,true);
			con.connect();
		}else{
			con = this.connection;
		}
		this.checkConnection(con);
		return new ConnectionContext(con, logicalPlan);
	}

	@Override
	public ExecutionResult execute(DataStatement statement) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}
		this.checkConnection(this.connection);
		Command logicalPlan = statement.getCommand();
		logicalPlan.getQuery().getStatementType();

		try {
			ConnectionContext statement2 = (ConnectionContext) statement;
			String text = logicalPlan.getQuery().getSql();
			statement2.setCommand(text, 1);
			return statement2.execute();
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}
	}

	/**
	 * Throws a plain Exception rather than a SqlException, so the catch blocks that rewrap
	 * SqlException leave this message as it is.
	 */
	private void checkConnection(ConnectionCheck connection) throws Exception {
		if (connection == null || !connection.isOpen()) {
			throw new Exception("The connection is not open.");
		}
	}

	/**
	 * A statement that has both a call plan and a plan node counts as SELECT. Otherwise an
	 * unparsed query reports UNPARSED, and any other query reports its parsed statement type;
	 * scheduleTimeout stores this type on the pending query.
	 */
	private StatementType statementType(ConnectionContext statement) {
		Command plan = statement.getCommand();
		return (CallPlan) statement.getCallPlan() != null && plan.getQuery().getPlanNode() != null ? StatementType.SELECT :
			plan.getQuery().isUnparsed() ? StatementType.UNPARSED : plan.getQuery().getStatementType();
	}

	/**
	 * Arms a one-shot cancel for a statement with a positive timeout in seconds; for example, a
	 * timeout of 30 schedules QueryCanceller.cancel after 30000 ms on the shared timer. The
	 * canceller targets the server connection id of the connection that will run the query, which
	 * may be the separate connection that prepare opened. A timeout of 0 or less sets nothing up.
	 */
	private void scheduleTimeout(ConnectionContext context, ConnectionOptions connection) {
		int timeOut = context.getTimeout();
		if (timeOut <= 0) {
			return;
		}

		StatementType stmtType = statementType(context);
		QueryCanceller canceller = new QueryCanceller(this.properties, connection.getConnectionId());
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				canceller.cancel();
			}
		}, (long)(timeOut * 1000));

		// initialize the query canceler before the query is actually being executed in the connection
		QueryRequest pendingQuery = new QueryRequest();
		pendingQuery.setCanceller(canceller);
		pendingQuery.setStatementType(stmtType);

		// tell the canceller which query to wait
		canceller.setRequest(pendingQuery);
		// tell the connection which query to cancel
		connection.getSession().getPacketStream().getReceiver().setPendingQuery(pendingQuery);
	}

	@Override
	public DataSet executeQuery(DataStatement statement, ItemList params, int optype) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		Command logicalPlan = statement.getCommand();
		// This has to run before the SQL is read below, because it may replace the command's query
		// with the text passed to NativeQuery.
		this.rewriteNativeQuery(logicalPlan);
		ConnectionContext statement2 = (ConnectionContext) statement;
		// The statement's own connection, which prepare may have opened apart from the instance
		// connection, is the one checked and given the timeout.
		ConnectionOptions connection = statement2.getConnection();
		this.checkConnection(connection);
		scheduleTimeout(statement2,connection);
		
		CallPlan callPlan = (CallPlan) statement2.getCallPlan();
		if (callPlan != null) {
			// With a plan node, the call returns rows and readCallResult reads them. Without one,
			// the call runs as an update; if a target table is set, its parent path supplies the
			// column metadata for the insert id.
			boolean hasPlanNode = logicalPlan.getQuery().getPlanNode() != null;
			boolean isMetadataCall = logicalPlan.getQuery().getTargetTable() != null;
			ColumnInfo[] ei = callPlan.getColumns();
			DataSet dataSet = null;
			if (hasPlanNode) {
				dataSet = this.readCallResult(callPlan.getStatementId(), params, ei);
			} else {
				UpdateResult updateResult = (UpdateResult) this.executeProcedureCall(callPlan.getStatementId(), params, isMetadataCall ? (logicalPlan.getQuery().getTargetTable().getParent()) : null, ei);
				// A null result, which comes from a first reply packet that is neither OK nor
				// error, skips the replication notice.
				if (isMetadataCall && updateResult != null) {
					PropertyPath path = logicalPlan.getQuery().getTargetTable().getParent();
					ColumnInfo3[] cis = this.properties.getColumns(path.getSchema(), path.getTable(), path.getName());
					this.notifyReplication(logicalPlan.getQuery(), updateResult.getInsertId(), updateResult.getInsertIdString(), cis);
				}
				dataSet = updateResult;
			}

			return dataSet;
		} else {
			String query = logicalPlan.getQuery().getSql();
			SelectCommand engine = null;
			if (logicalPlan.getQuery().getSqlNode() != null) {
				// Operation types 2 and 8 rebuild the SQL from the node with the numeric value 0
				// or 1 passed to addValue; any other type goes on to the checks below.
				if (optype == 2) {
					SqlBuilder builder = SqlBuilder.createProvider("MySQL");
					builder.setNode(logicalPlan.getQuery().getSqlNode());
					builder.addValue(new ColumnRef(DataType.NUMBER, "0"), null);
					query = builder.build();
				} else if (optype == 8) {
					SqlBuilder builder = SqlBuilder.createProvider("MySQL");
					builder.setNode(logicalPlan.getQuery().getSqlNode());
					builder.addValue(new ColumnRef(DataType.NUMBER, "1"), null);
					query = builder.build();
				} else if (OsUtils.parseBoolean(this.properties.getProperty("QueryPassthrough"), false) || logicalPlan.getQuery().isUnparsed()) {
					// a procedure call is sent by its name and parameters below
					query = logicalPlan.getQuery().getSql();
				} else {
					SqlNode node = logicalPlan.getQuery().getSqlNode();
					// the engine plans a SELECT; what MySQL lacks it evaluates on the rows that come back
					ConnectionProperties4 config = this.properties instanceof ConnectionAdapter ? ((ConnectionAdapter) this.properties).getSource() : this.properties;
					if (node instanceof SelectQuery && config instanceof Config) {
						engine = SelectCommand.plan((Config) config, statement, params, (SelectQuery) node);
						node = engine.getQuery();
					}
					SqlBuilder builder = SqlBuilder.createProvider("MySQL");
					builder.setNode(node);
					query = builder.build();
				}
			}

			try {
				ConnectionContext statement1 = statement2;
				if ( !logicalPlan.getQuery().isUnparsed() ) {
					statement1.setCommand(query, 1);
					setParameters(statement1, params);
					StatementType stmtType = logicalPlan.getQuery().getStatementType();
					// An INSERT runs through executeQuery so that the affected row count and the
					// last insert id can be read from the result. When an id comes back and the
					// target table is known, that table's columns are fetched and cached in the
					// UpdateResult, and notifyReplication receives the id.
					if (stmtType == StatementType.INSERT) {
						
						ResultSetImpl result = statement1.executeQuery();
						try {
							int affectedRows = result.getAffectedRows();
							String _insertId = null;
							if (result.getLastInsertId() != null) {
								_insertId = result.getLastInsertId().toString();
							}
	
							CacheEntry cached = null;
							ColumnInfo3[] cis = null;
	
							if (_insertId != null && logicalPlan.getQuery().getTargetTable() != null) {
								PropertyPath path = logicalPlan.getQuery().getTargetTable().getParent();
								cis = this.properties.getColumns(path.getSchema(), path.getTable(), path.getName());
								cached = new CacheEntry(cis);
							}
							notifyReplication(logicalPlan.getQuery(), affectedRows, _insertId, cis);
							return new UpdateResult(affectedRows, cached, _insertId);
						} finally {
							result.close();
						}
					} else {
						// UPDATE, DELETE and any statement whose first token is SET return only an
						// affected row count. Every other type returns rows, passed through the
						// engine's evaluate when SelectCommand planned the query.
						if (stmtType == StatementType.UPDATE || stmtType == StatementType.DELETE || isSetStatement(logicalPlan)) {
							int count = statement1.executeUpdate();
							return new UpdateResult(count);
						} else {
							statement1.setStatementType(stmtType);
							return engine == null ? statement1.executeQuery() : engine.evaluate(statement1.executeQuery());
						}
					}
				} else {
					// Unparsed text is a procedure call. The procedure path comes from parsing the
					// CALL text when there is no SQL node, and from the node's parent otherwise;
					// the procedure's parameter metadata then drives the binding.
					PropertyPath table;
					SqlNode callPlan2 = logicalPlan.getQuery().getSqlNode();
					if(callPlan2 == null){
						table = this.parseTable(query);
					} else {
						table = callPlan2.getParent();
					}
					ItemList procParams = new ItemList();
					// metadata for all params of the procedure
					ProcedureColumnInfo[] procParamMetas = this.getProcedureColumns(table.getSchema(), table.getTable(), table.getName());

					// get 'EXECUTE ?' parameters and put them in order
					if(callPlan2 == null){
						// Without a SQL node, the supplied values are used as they are, so their
						// count must equal the procedure's parameter count; for example, a
						// procedure with three parameters and two values throws.
						if (procParamMetas.length != params.size()) {
							throw new SqlException("DataContext", "The number of parameter names and values do not match.");
						} else {
							procParams.addAll(params);
						}
					}else if(callPlan2 instanceof SelectSource){
						this.bindPositionalParams(procParams, (SelectSource)callPlan2, procParamMetas, params);
					} else {
						this.bindNamedParams(procParams, (ColumnSource) callPlan2, procParamMetas, params);
					}

					// The binlog dump pseudo-procedure first sets both checksum session variables
					// to NONE on the statement's connection. It then sends the dump as command type 18
					// instead of a quoted procedure name.
					if(table.getName().equals("SYS_COM_BINLOG_DUMP")){
						StringBuilder builder2 = new StringBuilder();
						builder2.append("SET @master_binlog_checksum = '");
						builder2.append("NONE");
						builder2.append("', @source_binlog_checksum = '");
						builder2.append("NONE");
						builder2.append("'");
						ConnectionContext ctx = new ConnectionContext(builder2.toString(),1,connection);
						ctx.executeUpdate();
						statement1.setCommand("SYS_COM_BINLOG_DUMP",18);
					}else{
						// A normal procedure is sent by its backtick-quoted name with command type
						// 4, and setNamedParameters then binds the values in metadata order.
						statement1.setCommand(table.quote('`'), 4);
					}

					this.setNamedParameters(statement1, procParamMetas, procParams);
				
					ResultSetImpl rs = statement1.executeQuery();
					// A procedure result set receives a ParamList built from the caller's original
					// parameters as its out parameters.
					if(rs instanceof ProcedureResultSet){
						((ProcedureResultSet)rs).setOutParams(new ParamList(params));
					}
					return rs;
				}
			} catch (SqlException ex) {
					throw new SqlException("DataContext", ErrorUtil.describe(ex));
			}
		}
	}

	/**
	 * Replaces SELECT * FROM NativeQuery(...) with the SQL text of its single argument, parsed as
	 * a SELECT. It does nothing in passthrough mode, and nothing when the query's source is not a
	 * NativeQuery call with a context.
	 */
	private void rewriteNativeQuery(Command cmd) throws Exception {
		// skip when queries are passed through unchanged
		if (OsUtils.parseBoolean(this.properties.getProperty("QueryPassthrough"), false)) {
			return;
		}

		if(cmd.getQuery() == null
				|| cmd.getQuery().getPlanNode() == null || cmd.getQuery().getPlanNode().getSource() == null
				|| !cmd.getQuery().getPlanNode().getSource().hasContext() 
				|| !OsUtils.isEqual(cmd.getQuery().getPlanNode().getSource().getName(),"NativeQuery"))
			return;

		PlanNode plan = cmd.getQuery().getPlanNode();
		// Any clause beyond the bare star select is refused. A WHERE, DISTINCT, anything other
		// than a single * column, ORDER BY, TOP, GROUP BY, joins, HAVING, LIMIT, or an argument
		// count other than one throws before anything is sent.
		if(!(plan instanceof SelectQuery) 
				|| plan.getWhere() != null
				|| plan.isDistinct() 
				|| plan.getColumns().size() != 1
				|| !plan.isSelectAll() 
				|| (plan.getOrderBy() != null && plan.getOrderBy().size() != 0)
				|| ((SelectQuery)plan).getTop() != null
				|| (plan.getGroupBy() != null && plan.getGroupBy().size() != 0)
				|| (plan.getJoins() != null && plan.getJoins().size() != 0)
				|| plan.getHaving() != null
				|| plan.getLimit() != null
				|| plan.getSource().getContext().getArguments().size() != 1){
			throw new Exception("The query cannot be executed. When NativeQuery is used, only SELECT * FROM NativeQuery() is allowed.");
		}
		
		Expression exp = plan.getSource().getContext().getArguments().get(0);
		String sql = exp.getValue().render("");
		cmd.setQuery(new NameParser(sql,null,StatementType.SELECT));
	}

	/**
	 * Sends a change event only when there is an insert id, there is column metadata, and the
	 * properties are a ConnectionProperties2. The insert id is bound to the first auto-increment
	 * column in a single RowItem, which is dispatched with the row count to the dispatcher's
	 * watchers. A table without an auto-increment column sends nothing.
	 */
	private void notifyReplication(final NameParser p, int rowCount, String _insertId, ColumnInfo3[] metas) throws SqlException {
		if(OsUtils.isEmpty(_insertId) || metas==null || !(this.properties instanceof ConnectionProperties2))
			return;

		String recId = null;
		for(ColumnInfo3 m:metas){
			if(m.isAutoIncrement()){
				recId = m.getName();
				break;
			}
		}
		if(!OsUtils.isEmpty(recId)) {
			List committedRowIds = new ArrayList();
			RowChange row = new RowItem(new RowGroup(), true);
			row.bind(recId, _insertId);
			committedRowIds.add(row);
			
			ConnectionProperties2 cp2 = (ConnectionProperties2)this.properties;
			EventDispatcher events = cp2.getEventDispatcher();
			events.dispatch(BaseStatement.newChangeEvent(cp2, p, 1), events.getWatchers(),
				committedRowIds, rowCount);
		}
	}

	/**
	 * Pairs the i-th procedure parameter with the i-th argument of the call node, so the call must
	 * list at least as many arguments as the metadata has entries. A parameter marker is looked up
	 * by name among the supplied values. If it is absent, it becomes a UserVariable when
	 * AllowUserVariables is true and throws otherwise. A literal argument becomes a ParamInfo
	 * named after the procedure parameter.
	 */
	private void bindPositionalParams(ItemList params, SelectSource procInfo, ProcedureColumnInfo[] args, ItemList p) throws Exception{
		for(int i=0;i<args.length;++i){
			ProcedureColumnInfo m = args[i];
			ColumnRef e = (ColumnRef) procInfo.getArguments().get(i);

			if(e.isParameter()){
				// is parameter
				ParamInfo pi = ReplicationLogger.findByName(p,e.getParameterName());
				if(pi != null){
					params.add(pi);
				} else if(OsUtils.parseBoolean(this.properties.getProperty("AllowUserVariables"), false)){
					// pass the user variable through
					UserVariable uv = new UserVariable(e.getParameterName());
					params.add(uv);
					continue;
				} else {
					throw new SqlException("DataContext", "The number of parameter names and values do not match.");
				}
			}else{
				params.add(new ParamInfo(m.getName(),e.getValue()));
			}
		}
	}

	/**
	 * Follows the same rules as bindPositionalParams, but each procedure parameter is found by
	 * name among the call node's columns, so the order of the arguments does not matter. A
	 * procedure parameter with no argument of that name throws.
	 */
	private void bindNamedParams(ItemList params, ColumnSource procInfo, ProcedureColumnInfo[] args, ItemList p) throws Exception{
		for(int i=0;i<args.length;++i){
			ProcedureColumnInfo m = args[i];
			ExpressionColumn entry = null;
			for(ColumnNode col:procInfo.getColumns()){
				if(OsUtils.isEqual(m.getName(), col.getName())){
					entry = (ExpressionColumn)col;
					break;
				}
			}
			
			if(entry == null)
				throw new SqlException("DataContext", "The number of parameter names and values do not match.");

			ColumnRef e = (ColumnRef)entry.getExpression();
			if(e.isParameter()){
				// is parameter
				ParamInfo pi = ReplicationLogger.findByName(p,e.getParameterName());
				if(pi != null){
					params.add(pi);
				} else if(OsUtils.parseBoolean(this.properties.getProperty("AllowUserVariables"), false)){
					// pass the user variable through
					UserVariable uv = new UserVariable(e.getParameterName());
					params.add(uv);
					continue;
				} else {
					throw new SqlException("DataContext", "The number of parameter names and values do not match.");
				}
			}else{
				params.add(new ParamInfo(m.getName(),e.getValue()));
			}
		}
	}

	@Override
	public void testConnection() throws Exception {
		if(this.connection != null && this.connection.isOpen()){
			this.checkVersion(this.connection);
		} else {
			ConnectionOptions connection = null;
			try {
				connection = MysqlMetadataConnection.createConnection(this.properties,false);
				connection.connect();
				this.checkVersion(connection);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	@Override
	public void open() throws Exception {
		String authScheme = this.properties.getProperty("authscheme");
		if (OsUtils.isEqual(authScheme, "AzureAD") || OsUtils.isEqual(authScheme, "AzurePassword") || OsUtils.isEqual(authScheme, "AzureMSI")) {
			String token = this.properties.getProperty("oauthaccesstoken");
			String initiateoauth = this.properties.getProperty("initiateoauth");
			if (OsUtils.isEmpty(token)) {
				if (OsUtils.isEqual(initiateoauth, "OFF")) {
					return;
				} else {
					throw new SqlException("DataContext", "The token for Azure doesn't exists.");
				}
			}
		}

		if (this.connection != null) {
			throw new SqlException("DataContext", "The connection is already open.");
		} else {
			try {
				connection = MysqlMetadataConnection.createConnection(this.properties,false);
				connection.connect();
			} catch (Exception ex) {
				SqlException lastError = connection != null ? connection.getLastError() : null;
				
				if (connection != null) {
					connection.disconnect();
				}
				
				connection = null;

				if (lastError != null) {
					throw lastError;
				}

				throw new SqlException("DataContext", ErrorUtil.describe(ex));
			}

		}
	}

	@Override
	public void close() throws Exception {
		if (connection != null) {
			connection.disconnect();
		}

		connection = null;
	}

	@Override
	public DataContext getWrappedConnection() throws Exception {
		return null;
	}

	@Override
	public void closeStatement(DataStatement statement) throws Exception {

	}

	@Override
	public void addBatch(NameParser logicalPlan) throws Exception {
		// Delegates with null params, which the two-argument form passes on to addParameters
		// unchanged.
		this.addBatch(logicalPlan, null);
	}

	@Override
	public void addBatch(NameParser logicalPlan, ItemList params) throws Exception {
		this.checkConnection(this.connection);
		if (this.batchItems == null) {
			this.batchItems = new ArrayList();
		}

		BatchItem batchItem = this.batchItems.size() > 0 ? this.batchItems.get(this.batchItems.size() - 1) : null;
		NameParser plan = batchItem == null ? null : batchItem.getPlan();
		if (plan == null || !OsUtils.isEqual(plan.getSql(), logicalPlan.getSql())) {
			ConnectionContext statement = null;
			if (logicalPlan.getSqlNode() != null) {
				SqlBuilder builder = SqlBuilder.createProvider("MySQL");
				ParamContext genctx = ParamContext.DEFAULT.clone();
				genctx.setParameterMarker("?");
				builder.setParamContext(genctx);
				String nativeSql = builder.render(logicalPlan.getSqlNode());
				statement = new ConnectionContext(nativeSql, 1, this.connection);
			} else {
				statement = new ConnectionContext(logicalPlan.getSql(), 1, this.connection);
			}

			boolean isPipelineMode = this.connection.getSession().isPipelineMode();
			if (isPipelineMode) {
				batchItem = new PipelinedQuery(statement, logicalPlan);
			} else {
				batchItem = new DirectQuery(statement, logicalPlan);
			}

			this.batchItems.add(batchItem);
		}
		
		batchItem.addParameters(params);
		++this.batchCount;
	}

	@Override
	public void clearBatch() throws Exception {
		if (this.batchItems == null) {
			return;
		}
		this.batchItems.clear();
		this.batchCount = 0;
	}

	@Override
	public int[] executeBatch() throws Exception {
		if (this.batchItems == null) {
			return new int[0];
		}
		this.checkConnection(this.connection);
		
		if (this.batchItems.size() > 0) {
		}

		try {
			for (BatchItem item : this.batchItems) {
				ConnectionContext statement = item.getStatement();
				statement.prepareBatch();
				statement.executeBatch(item);
			}
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}

		int index = 0;
		// Flattens the per-item counts in add order; for example, items holding 2 and 1 parameter
		// sets give [a0, a1, b0].
		int[] updateCount = new int[this.batchCount];

		for (int i = 0; i < this.batchItems.size(); ++i) {
			BatchItem item = this.batchItems.get(i);

			for (int j = 0; j < item.getCount(); ++j) {
				updateCount[index + j] = item.getUpdateCount(j);
			}

			index += item.getCount();
		}

		return updateCount;
	}

	@Override
	public int getUpdateCount(int index) {
		if (this.batchItems == null) {
			return 0;
		}
		if (index > -1 && index < this.batchCount) {
			for (int i = index, row = 0; row < this.batchItems.size(); ++row) {
				if (i < this.batchItems.get(row).getCount()) {
					return this.batchItems.get(row).getUpdateCount(i);
				}

				i -= this.batchItems.get(row).getCount();
			}
		}

		return 0;
	}

	@Override
	public Exception getBatchError(int index) {
		if (this.batchItems == null) {
			return null;
		}
		if (index > -1 && index < this.batchCount) {
			for (int i = index, row = 0; row < this.batchItems.size(); ++row) {
				if (i < this.batchItems.get(row).getCount()) {
					return this.batchItems.get(row).getError(i);
				}

				i -= this.batchItems.get(row).getCount();
			}
		}

		return null;
	}

	@Override
	public int getBatchSize() {
		return this.batchCount;
	}

	@Override
	public DataSet findCursor(String name) throws Exception {
		return null;
	}

	@Override
	public DataSet getCursor(String name) throws Exception {
		return null;
	}
	
	@Override
	public void selectDatabase(String database) throws Exception {
		if(OsUtils.isEmpty(database)){
			throw new Exception("No database selected");
		}

		ConnectionContext statement = new ConnectionContext("USE " + quoteString(database, "`"), 1,this.connection);
		ResultSetImpl result = null;

		try {
			result = statement.executeQuery();
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}
	
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schemaPattern, String tablePattern) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		ArrayList<PrimaryKeyInfo> keys = new ArrayList();
		String _catalog = ConfigUtil.isSchemaAsCatalog(this.properties) ? schemaPattern : catalog;
		
		if (_catalog == null) {
			_catalog = this.connection.getDatabase();
		}

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT c.TABLE_SCHEMA AS `catalogname`, c.TABLE_NAME AS `tablename`, c.COLUMN_NAME AS `columnname`, s.SEQ_IN_INDEX AS `keyseq`, s.INDEX_NAME AS `keyname` ");
		builder.append("FROM INFORMATION_SCHEMA.COLUMNS c, INFORMATION_SCHEMA.STATISTICS s ");
		builder.append("WHERE ");
		builder.append("c.TABLE_NAME = ").append(quoteString(tablePattern, "'")).append(" ");
		builder.append("AND c.COLUMN_KEY in ('PRI','pri') ");
		if (!OsUtils.isEmpty(_catalog)) {
			builder.append("AND c.TABLE_SCHEMA = ").append(quoteString(_catalog, "'")).append(" ");
		}

		builder.append("AND s.TABLE_SCHEMA = c.TABLE_SCHEMA AND s.TABLE_NAME = c.TABLE_NAME ");
		builder.append("AND s.INDEX_NAME = 'PRIMARY' ");
		builder.append("ORDER BY c.COLUMN_NAME");
		int catalogColumn = 0;
		int tableColumn = 1;
		int columnNameColumn = 2;
		int keySeqColumn = 3;
		int keyNameColumn = 4;
		ConnectionContext statement = new ConnectionContext(builder.toString(), 1, this.connection);
		ResultSetImpl resultset = null;

		try {
			resultset = statement.executeQuery();

			while (resultset.next()) {
				String cname = (String) resultset.getValue(columnNameColumn, 12);
				String table = (String) resultset.getValue(tableColumn, 12);
				String rcatalog = (String) resultset.getValue(catalogColumn, 12);
				short keyseq = OsUtils.parseShort((String) resultset.getValue(keySeqColumn, 12), (short) -1);
				String keyname = (String) resultset.getValue(keyNameColumn, 12);
				String catalogx;
				String schemax;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemax = rcatalog;
				} else {
					catalogx = rcatalog;
					schemax = null;
				}

				PrimaryKeyInfo pk = new PrimaryKeyInfo(keyseq, keyname, catalogx, schemax, table, cname, null);
				keys.add(pk);
			}
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}
		}

		return keys.toArray(new PrimaryKeyInfo[keys.size()]);
	}
	
	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
		this.checkConnection(this.connection);
		ForeignKeyListBuilder foreignListBuilder = new ForeignKeyListBuilder();
		String serverVersion = this.connection.getServerVersion();
		int majorVersion = OsUtils.parseInt(serverVersion.substring(0, serverVersion.indexOf(".")), -1);
		// servers from major version 8 on also report the referenced key name
		String sql1 = majorVersion >= 8 ? this.foreignKeySql : this.foreignKeySqlLegacy;
		ConnectionContext statement = null;
		if (direction == 2) {
			statement = new ConnectionContext(OsUtils.format(sql1, new String[]{ConfigUtil.isSchemaAsCatalog(this.properties) ? (OsUtils.isEmpty(schema) ? "1" : "A.REFERENCED_TABLE_SCHEMA = " + quoteString(schema, "'")) : (OsUtils.isEmpty(catalog) ? "1" : "A.REFERENCED_TABLE_SCHEMA = " + quoteString(catalog, "'")), OsUtils.isEmpty(table) ? "1" : "A.REFERENCED_TABLE_NAME = " + quoteString(table, "'")}), 1, this.connection);
		} else {
			// For example, with catalog shop, table orders, schema-as-catalog off and direction 1,
			// the placeholders become A.TABLE_SCHEMA = 'shop' and A.TABLE_NAME = 'orders'.
			statement = new ConnectionContext(OsUtils.format(sql1, new String[]{ConfigUtil.isSchemaAsCatalog(this.properties) ? (OsUtils.isEmpty(schema) ? "1" : "A.TABLE_SCHEMA = " + quoteString(schema, "'")) : (OsUtils.isEmpty(catalog) ? "1" : "A.TABLE_SCHEMA = " + quoteString(catalog, "'")), OsUtils.isEmpty(table) ? "1" : "A.TABLE_NAME = " + quoteString(table, "'")}), 1, this.connection);
		}

		ResultSetImpl resultset = statement.executeQuery();

		try {
			while (resultset.next()) {
				String pkCatalog = (String) resultset.getColumnValue(0, 12);
				String pkSchema = (String) resultset.getColumnValue(1, 12);
				String fkCatalog = (String) resultset.getColumnValue(4, 12);
				String fkSchema = (String) resultset.getColumnValue(5, 12);
				String pkTable = (String) resultset.getColumnValue(2, 12);
				String pkColumn = (String) resultset.getColumnValue(3, 12);
				String fkTable = (String)resultset.getColumnValue(6, 12);
				String fkColumn = (String)resultset.getColumnValue(7, 12);
				String fkName = (String) resultset.getColumnValue(8, 12);
				String pkName = (String)resultset.getColumnValue(9, 12);
				// KEY_SEQ defaults to 1 when it cannot be parsed; the columns are read by position
				// and match the SELECT order built in initSql.
				short keySeq = OsUtils.parseShort((String) resultset.getColumnValue(10, 12), (short)1);
				foreignListBuilder.add(new ForeignKeyInfo(keySeq, pkCatalog, pkSchema, pkTable, pkColumn, fkCatalog, fkSchema, fkTable, fkColumn, pkName, fkName, 7, null));
			}
		} finally {
			resultset.close();
		}

		return foreignListBuilder.build();
	}
	/**
	 * Trims the text, doubles every quote inside it, and wraps it in the given quote; for example,
	 * O'Brien with ' becomes 'O''Brien', and " a " becomes 'a'. Null becomes the unquoted SQL
	 * keyword NULL, so a null name in the queries above is compared with NULL.
	 */
	public static String quoteString(String text, String quoteStr) {
		if (text == null) {
			return "NULL";
		}

		text = text.trim();
		return quoteStr + OsUtils.replaceAll(text, quoteStr, quoteStr + quoteStr) + quoteStr;
	}

	protected ConnectionProperties4 getProperties() {
		return this.properties;
	}

	static ConnectionOptions createConnection(ConnectionProperties4 properties, boolean opensUI) throws Exception {
		String server = properties.getProperty("server");
		if (OsUtils.isEmpty(server)) {
			server = properties.getProperty("host");
		}

		if (OsUtils.isEmpty(server)) {
			server = "127.0.0.1";
		}

		int port = OsUtils.parseInt(properties.getProperty("port"), 3306);
		String database = properties.getProperty("database");
		String user = properties.getProperty("user");
		String password = properties.getProperty("password");
		boolean useSsh = OsUtils.parseBoolean(properties.getProperty("UseSSH"), false);
		String sshServer = properties.getProperty("SSHServer");
		int sshPort = OsUtils.parseInt(properties.getProperty("SSHPort"), 22);
		String sshUser = properties.getProperty("SSHUser");
		String sshPassword = properties.getProperty("SSHPassword");
		String serverFingerPrint = properties.getProperty("SSHServerFingerPrint");
		ConnectionOptions conn = new ConnectionOptions(properties, server, port, database, user, password, useSsh, sshServer, sshPort, sshUser, sshPassword, serverFingerPrint,opensUI);

		for (String name : properties.getPropertyNames()) {
			String value = properties.getProperty(name);
			conn.setOption(name, value);
		}

		return conn;
	}
	
	/**
	 * Older-server path that reads the parameters through connection.getRoutineParameters for the
	 * procedure in the resolved schema. The routine's type codes are converted to the direction
	 * codes that parseParamDirection also produces (1 IN, 4 OUT, 2 INOUT), and unlisted codes keep
	 * 1. The schema comes from the argument rather than from the rows. Sizes come from
	 * ConfigUtil.parseSizes in the order size, precision, scale.
	 */
	protected ProcedureColumnInfo[] fetchProcedureColumns(String catalog, String schemaPattern, String procedurePattern) throws Exception {
		String _catalog = ConfigUtil.isSchemaAsCatalog(this.properties) ? schemaPattern : catalog;
		if (_catalog == null) {
			_catalog = this.connection.getDatabase();
		}

		try {
			ArrayList<ProcedureColumnInfo> cols = new ArrayList();
			Vector<ProcedureRow> master = this.connection.getRoutineParameters(new PropertyPath(_catalog,null ,procedurePattern),"PROCEDURE");

			int row = 0;
			String schemal = _catalog;
			for (ProcedureRow param : master) {
				String name = param.getName();
				String catalogx;
				String schemax;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemax = schemal;
				} else {
					catalogx = schemal;
					schemax = null;
				}

				String rcatalog = procedurePattern;
				int ptype = 1;
				switch (param.getType()) {
					case 1:
						ptype = 1;
						break;
					case 2:
						ptype = 4;
						break;
					case 3:
						ptype = 2;
						break;
					case 6:
						ptype = 5;
						break;
					default:
						break;
				}

				int dataType = ConfigUtil.parseTypeCode(param.getDataType());
				String typeName = param.getTypeName();
				int[] sizes = ConfigUtil.parseSizes(typeName, param.getLength(), param.getPrecision(), param.getScale());
				cols.add(new ProcedureColumnInfo(row++, procedurePattern + "." + name, catalogx, schemax, rcatalog, name, ptype, dataType, sizes[0], sizes[1], sizes[2], true, false, typeName, null, null));
			}

			return cols.toArray(new ProcedureColumnInfo[cols.size()]);
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		}
	}

	/**
	 * Runs SHOW DATABASES and turns the first column of each row into a CatalogInfo entry;
	 * getCatalogs and getSchemas both build their lists from it.
	 */
	private CatalogInfo[] fetchDatabases() throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		ConnectionContext statement = new ConnectionContext("SHOW DATABASES", 1, this.connection);
		ResultSetImpl resultset = null;

		try {
			resultset = statement.executeQuery();
			ArrayList<String> names = new ArrayList();

			while (resultset.next()) {
				names.add((String) resultset.getValue(0, 12));
			}

			return CatalogInfo.fromNames(names.toArray(new String[names.size()]));
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}
		}
	}
	
	/**
	 * Sends an execute packet for the prepared statement id with the given parameters, encoded
	 * with packet sequence 0, and waits for the reply. The reply becomes a result set whose
	 * metadata is read at once and which is marked out-only. Getting no reply at all throws.
	 */
	private DataSet readCallResult(int stmtID, ItemList params, ColumnInfo3[] cis) throws Exception {
		Session session = this.connection.getSession();
		PacketStream ps = session.getPacketStream();
		ExecutePacketWriter executePacket = new ExecutePacketWriter();
		
		try {
			MessageReader.writeExecute(executePacket, stmtID, params, session.getParameterEncoding());
			PacketQueue resultPackets = ps.exchange(MessageReader.encode(executePacket.toBytes(), (byte) 0), true);
			if (resultPackets == null) {
				throw new SqlException("Statement", "No expected response packet from server.");
			} else {
				ResultSetImpl rs = new ResultSetImpl(null, this.connection);
				rs.init(this.connection.getSession(), resultPackets);
				rs.readMetadata();
				rs.setOutOnly(true);
				return rs;
			}
		} catch (SqlException ex) {
			throw new SqlException("Statement", OsUtils.describe(ex));
		}
	}
	
	/**
	 * Executes a prepared statement id and inspects only the first reply packet. An OK packet
	 * (type 0) gives the affected rows, plus the insert id and the table's cached columns when the
	 * id is above 0. An error packet (type 255) throws, with error code 1053 raised as
	 * ServerShutdownException. Any other packet returns null.
	 */
	private DataSet executeProcedureCall(int stmtID, ItemList params, PropertyPath tableCallMeta, ColumnInfo3[] cis) throws Exception {
		Session session = this.connection.getSession();
		PacketStream ps = session.getPacketStream();
		ExecutePacketWriter writer = new ExecutePacketWriter();
		
		try {
			MessageReader.writeExecute(writer, stmtID, params, session.getParameterEncoding());
			PacketQueue queue = ps.exchange(MessageReader.encode(writer.toBytes(), (byte) 0), true);
			if (queue == null) {
				throw new SqlException("Statement", "No expected response packet from server.");
			} else {
				byte[] packet = queue.readChunk(true);
				
				int type = MessageReader.readType(packet);
				if (type == 0) {
					ResultHeader header = MessageReader.readOk(new PacketBuffer2(packet), session.getCapabilities(), session.getCharset());
					if (header.getInsertId() > 0) {
						if (tableCallMeta != null && cis == null) {
							cis = this.properties.getColumns(tableCallMeta.getSchema(), tableCallMeta.getTable(), tableCallMeta.getName());
						}
						
						return new UpdateResult(header.getAffectedRows(), cis == null ? null: new CacheEntry(cis), ""+header.getInsertId());
					} else {
						return new UpdateResult(header.getAffectedRows());
					}
				} else if (type == 255) {
					ErrorPacket error = MessageReader.readError(new PacketBuffer2(packet), session.getCapabilities(), session.getCharset());
					if (error.getErrorCode() == 1053) {
						throw new ServerShutdownException("Statement", error.getMessage());
					} else {
						throw new SqlException("Statement", error.getDescription());
					}
				} else {
					return null;
				}
			}
		} catch (SqlException ex) {
			throw new SqlException("Statement", OsUtils.describe(ex));
		}
	}
	
	/**
	 * Binds each supplied value by name. UserVariable entries are passed as user variables, and
	 * entries with direction 1 are registered as out parameters. The rest are sent as strings with
	 * wire type 254 unless their data type maps to another code. Data types -2, 2004, -3 and -4
	 * are sent with type 252 as a hex literal, so 0A1B goes out as X'0A1B'. A null value keeps
	 * type 254 and is sent as null.
	 */
	private void setParameters(ConnectionContext statement, ItemList params) throws Exception {
		if (params != null) {
			for (ParamInfo param : params) {
				if (param instanceof UserVariable) {
					statement.addUserVariable(param.getName());
				} else if (param.getDirection() == 1) {
					statement.registerOutParameter(param.getName());
				} else {
					int type = 254;
					String value = null;
					if (param.getValue() instanceof DateCalculator) {
						value = DateTimeUtil.formatValue((DateCalculator) param.getValue(), this.connection);
					} else {
						value = param.getStringValue();
					}

					if (value != null) {
						int paramType = param.getDataType();
						if (paramType == 16) {
							type = 16;
						} else if (paramType == -6) {
							type = 1;
						} else if (paramType == 5) {
							type = 2;
						} else if (paramType == 4) {
							type = 3;
						} else if (paramType == -5) {
							type = 8;
						} else if (paramType == -2 || paramType == 2004 || paramType == -3 || paramType == -4) {
							type = 252;
							value = "X\'" + value + "\'";
						}
					}
					statement.setParameter(param.getName(), type, value);
				}
			}
		}
	}
	
	/**
	 * Binds values in procedure metadata order. The supplied values are indexed by upper-cased
	 * name, so a value named total matches the parameter TOTAL, and a parameter with no value of
	 * that name falls back to the value at its own position. Only the first count entries of
	 * params are indexed, so params needs at least as many entries as the procedure has
	 * parameters.
	 */
	private void setNamedParameters(ConnectionContext statement, ProcedureColumnInfo[] procParamMetas, ItemList params) throws Exception {
		if(params != null){
			int count = procParamMetas==null?0:procParamMetas.length;
			Hashtable<String,Integer> pmap1 = new Hashtable<String, Integer>();

			for(int i=0; i<count; i++){
				pmap1.put(params.get(i).getName().toUpperCase(),i);
			}

			for(int i=0; i<count; i++){
				ProcedureColumnInfo m = procParamMetas[i];
				if(m.getDirection()==2){
					// INOUT: the value goes into the user variable that the call passes and that
					// the caller reads back
					ParamInfo inout = params.get(pmap1.containsKey(m.getName().toUpperCase()) ? pmap1.get(m.getName().toUpperCase()) : i);
					// A leading @ is stripped before the name is backtick-quoted, so @total and
					// total both set @`total`.
					ConnectionContext set = new ConnectionContext("SET @`" + m.getName().replaceFirst("^@", "") + "` = ?", 1, this.connection);
					set.setParameter(m.getName(), 254, inout.getStringValue());
					set.executeUpdate();
				}
				if(m.getDirection()==4 || m.getDirection()==2){
					// output parameter
					statement.registerOutParameter(m.getName());
					continue;
				}
				String name = m.getName();
				int idx = i;
				if(pmap1.containsKey(name.toUpperCase())){
					idx = pmap1.get(name.toUpperCase());
				}
				ParamInfo param = params.get(idx);
				
				if (param instanceof UserVariable) {
					statement.addUserVariable(param.getName());
				} else {
					int type = 254;
					String value = null;
					if (param.getValue() instanceof DateCalculator) {
						value = DateTimeUtil.formatValue((DateCalculator) param.getValue(), this.connection);
					} else {
						value = param.getStringValue();
					}

					// Only the metadata type name changes what is sent. BOOLEAN uses type 16, and
					// a DATETIME value is reparsed and sent as yyyy-MM-dd HH:mm:ss; every other
					// value goes out as a string with type 254.
					if (value != null) {
						String dataType = m.getTypeName();
						if(dataType.equalsIgnoreCase("BOOLEAN")){
							type = 16;
						}else if(dataType.equalsIgnoreCase("DATETIME")){
							DateCalculator dc = DateCalculator.of(value);
							value = dc.format("yyyy-MM-dd HH:mm:ss");
						}
					}
					statement.setParameter(m.getName(), type, value);
				}
			}
		}
	}
	
	/**
	 * Reads the procedure path from call text, skipping an opening { and a CALL keyword when they
	 * are present. Of the three name parts from parseObjectName, the schema is part 1, or part 0
	 * when part 1 is null, and the name is part 2; with no schema, the current database is used.
	 */
	private PropertyPath parseTable(String sql) throws Exception {
		SqlParser parser = new SqlParser(sql);
		Token token = parser.peek();
		if(token.is("{")){
			parser.next();
			token = parser.peek();
		}
		if(token.is("CALL")){
			parser.next();	
		} 
		String[] ps = ExpressionParser.parseObjectName(parser);
		
		String schemal = ps[1] != null ? ps[1] : ps[0];
		String table = ps[2];
		
		
		if(schemal == null){
			schemal = this.connection.getDatabase();
		}
		PropertyPath tableToCall = new PropertyPath(schemal,null,table);
		
		return tableToCall;
	}

	/**
	 * Returns true only when the first token's text is exactly SET, because String.equals is
	 * case-sensitive; any parse failure gives false. executeQuery uses this to run SET statements
	 * through executeUpdate.
	 */
	private boolean isSetStatement(Command plan){
		if(plan==null || plan.getQuery()==null)
			return false;
		
		try{
			SqlParser parser = new SqlParser(plan.getQuery().getSql());
			Token token = parser.next();
			if(!token.text.equals("SET"))
				return false;
			
			return true;
		}catch(Exception ex) {}

		return false;
	}
	/**
	 * Reads the parameter rows of one procedure from information_schema.parameters in
	 * ORDINAL_POSITION order. DATETIME_PRECISION is selected, as column 8, only when
	 * supportDateTimePrecision is true, and only then is it read.
	 */
	private ProcedureColumnInfo[] fetchProcedureParams(String catalog, String schemaPattern, String procedurePattern, boolean supportDateTimePrecision) throws Exception {
		if (this.connection == null) {
			throw new SqlException("DataContext", "The connection is not open.");
		}

		this.checkConnection(this.connection);
		String catalogName = ConfigUtil.isSchemaAsCatalog(this.properties) ? schemaPattern : catalog;
		if (catalogName == null) {
			catalogName = this.connection.getDatabase();
		}

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT `p`.`SPECIFIC_SCHEMA` AS `catalogname`, `p`.`SPECIFIC_NAME` AS `procname`, `p`.`PARAMETER_NAME` AS `parametername`, `p`.`PARAMETER_MODE` AS `parametermode`, `p`.`DATA_TYPE` AS `datatype`, `p`.`CHARACTER_MAXIMUM_LENGTH` AS `charactermaximumlength`, `p`.`NUMERIC_PRECISION` AS `numericprecision`, `p`.`NUMERIC_SCALE` AS `numericscale`");
		if (supportDateTimePrecision) {
			builder.append(", `p`.`DATETIME_PRECISION` AS `datetimeprecision`");
		}
		builder.append(" FROM `information_schema`.`parameters` AS `p`");
		builder.append(" WHERE");
		builder.append(" `p`.`ROUTINE_TYPE`=\'PROCEDURE\'");
		builder.append(" AND `p`.`SPECIFIC_NAME`=").append(quoteString(procedurePattern, "\'"));
		if (!OsUtils.isEmpty(catalogName)) {
			builder.append(" AND `p`.`SPECIFIC_SCHEMA`=").append(quoteString(catalogName, "\'"));
		}

		builder.append(" ORDER BY `p`.`ORDINAL_POSITION`");
		int catalogColumn = 0;
		int procNameColumn = 1;
		int paramNameColumn = 2;
		int modeColumn = 3;
		int dataTypeColumn = 4;
		int lengthColumn = 5;
		int precisionColumn = 6;
		int scaleColumn = 7;
		int datetimePrecisionColumn = 8;
		ConnectionContext statement = new ConnectionContext(builder.toString(), 1, this.connection);
		ResultSetImpl resultset = null;

		try {
			resultset = statement.executeQuery();
			ArrayList<ProcedureColumnInfo> cols = new ArrayList();
			int row = 0;
			boolean[] isUnsigned = new boolean[1];

			while (resultset.next()) {
				String nativeType = ((String) resultset.getValue(dataTypeColumn, 12)).toUpperCase();
				int type = MessageReader.parseColumnType(nativeType, isUnsigned);
				String typeName = nativeType;

				String name = (String) resultset.getValue(paramNameColumn, 12);
				String procName = (String) resultset.getValue(procNameColumn, 12);
				String rcatalog = (String) resultset.getValue(catalogColumn, 12);
				String catalogx;
				String schemax;
				if (ConfigUtil.isSchemaAsCatalog(this.properties)) {
					catalogx = null;
					schemax = rcatalog;
				} else {
					catalogx = rcatalog;
					schemax = null;
				}

				int ndatetimeprecision = 0;
				if (supportDateTimePrecision) {
					String datetimeprecision = (String) resultset.getValue(datetimePrecisionColumn, 12);
					ndatetimeprecision = OsUtils.parseInt(datetimeprecision, -1);
				}

				String numericprecision = (String) resultset.getValue(precisionColumn, 12);
				int nnumericprecision = OsUtils.parseInt(numericprecision, -1);
				String numericscale = (String) resultset.getValue(scaleColumn, 12);
				int nnumericscale = OsUtils.parseInt(numericscale, -1);
				String charactermaximumlength = (String) resultset.getValue(lengthColumn, 12);
				int ncharactermaximumlength = OsUtils.parseInt(charactermaximumlength, -1);
				int dataType;
				int columnSize;
				// Unlike getColumns, integer codes here get fixed sizes (3, 5, 10, 19 or 7)
				// instead of TypeMapper values. Date and time codes take the datetime precision as
				// their scale when it is available, and 0 otherwise.
				switch (type) {
					case 0:
					case 246:
						dataType = 3;
						columnSize = nnumericprecision;
						break;
					case 1:
						dataType = -6;
						columnSize = 3;
						break;
					case 2:
						dataType = 5;
						columnSize = 5;
						break;
					case 3:
						dataType = 4;
						columnSize = 10;
						break;
					case 4:
						dataType = 6;
						columnSize = nnumericprecision;
						break;
					case 5:
						dataType = 8;
						columnSize = nnumericprecision;
						break;
					case 7:
					case 12:
					case 17:
					case 18:
						dataType = 93;
						columnSize = 19;
						nnumericprecision = 19;
						if (supportDateTimePrecision) {
							nnumericscale = ndatetimeprecision;
							break;
						}
						nnumericscale = 0;
						break;
					case 8:
						dataType = -5;
						columnSize = 19;
						break;
					case 9:
						dataType = 4;
						columnSize = 7;
						break;
					case 10:
					case 14:
						dataType = 91;
						columnSize = 10;
						nnumericprecision = 10;
						nnumericscale = 0;
						break;
					case 11:
					case 19:
						dataType = 92;
						columnSize = 8;
						nnumericprecision = 8;
						if (supportDateTimePrecision) {
							nnumericscale = ndatetimeprecision;
							break;
						}
						nnumericscale = 0;
						break;
					case 13:
						dataType = 91;
						columnSize = 0;
						nnumericprecision = 0;
						nnumericscale = 0;
						break;
					case 16:
						dataType = -7;
						// A -1 from a missing precision or scale becomes 0 for this code.
						if (nnumericprecision == -1) {
							nnumericprecision = 0;
						}
						columnSize = nnumericprecision;
						if (nnumericscale == -1) {
							nnumericscale = 0;
						}
						break;
					case 247:
					case 248:
						dataType = 1;
						columnSize = ncharactermaximumlength;
						nnumericprecision = ncharactermaximumlength;
						nnumericscale = 0;
						break;
					case 249:
						dataType = isUnsigned[0] ? -2 : 12;
						columnSize = ncharactermaximumlength;
						nnumericprecision = ncharactermaximumlength;
						nnumericscale = 0;
						break;
					case 250:
					case 251:
					case 252:
						dataType = isUnsigned[0] ? -4 : 12;
						columnSize = ncharactermaximumlength;
						nnumericprecision = ncharactermaximumlength;
						// A missing or negative length means unbounded, so size and precision both
						// become Integer.MAX_VALUE.
						if (nnumericprecision <= -1) {
							columnSize = Integer.MAX_VALUE;
							nnumericprecision = Integer.MAX_VALUE;
						}
						nnumericscale = 0;
						break;
					case 253:
						dataType = isUnsigned[0] ? -3 : 12;
						columnSize = ncharactermaximumlength;
						nnumericprecision = ncharactermaximumlength;
						nnumericscale = 0;
						break;
					case 254:
						dataType = isUnsigned[0] ? -2 : 1;
						columnSize = ncharactermaximumlength;
						nnumericprecision = ncharactermaximumlength;
						nnumericscale = 0;
						break;
					case 255:
						dataType = -2;
						columnSize = 25;
						nnumericprecision = 25;
						nnumericscale = 0;
						break;
					default:
						dataType = 2000;
						columnSize = 0;
						nnumericprecision = 0;
						nnumericscale = 0;
						break;
				}

				String parametermode = (String) resultset.getValue(modeColumn, 12);
				// The direction comes from PARAMETER_MODE through parseParamDirection; unlike
				// fetchProcedureColumns, the procedure name comes from the row.
				int ptype = this.parseParamDirection(parametermode);
				ProcedureColumnInfo meta = new ProcedureColumnInfo(row++, procedurePattern + "." + name, catalogx, schemax, procName, name, ptype, dataType, columnSize, nnumericprecision, nnumericscale, true, false, typeName, null, null);
				cols.add(meta);
			}

			return cols.toArray(new ProcedureColumnInfo[cols.size()]);
		} catch (SqlException ex) {
			throw new SqlException("DataContext", ErrorUtil.describe(ex));
		} finally {
			if (resultset != null) {
				resultset.close();
			}

		}
	}

	/**
	 * IN gives 1, OUT gives 4 and INOUT gives 2; null or any other mode falls back to 1.
	 * setNamedParameters relies on 2 and 4 to find INOUT and OUT parameters.
	 */
	private int parseParamDirection(String paramMode) {
		int ptype;
		if (OsUtils.isEqual(paramMode, "IN")) {
			ptype = 1;
		} else if (OsUtils.isEqual(paramMode, "OUT")) {
			ptype = 4;
		} else if (OsUtils.isEqual(paramMode, "INOUT")) {
			ptype = 2;
		} else {
			ptype = 1;
		}

		return ptype;
	}
	
	/**
	 * Runs select version() and logs the reported version at level 3 when a logger exists. No row,
	 * or any error, surfaces as an Exception whose message starts with "Test connection failed";
	 * the result set and the statement are closed on every path.
	 */
	private void checkVersion(ConnectionOptions connection) throws Exception {
		ConnectionContext statement = null;
		ResultSetImpl resultSet = null;
		
		try {	
			statement = new ConnectionContext("select version()", 1, connection);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				String version = (String) resultSet.getObject(0);
				if(this.properties != null && this.properties.getLogger() != null){
					this.properties.getLogger().log(3,"testConnection","Connection tested successfully, version: " + version);
				}
			} else {
				throw new Exception("Check version failed.");
			}
		} catch (Exception ex) {
			throw new Exception("Test connection failed, error: " + OsUtils.describe(ex));
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
	
			if (statement != null) {
				statement.close();
			}
		}
	}
}
