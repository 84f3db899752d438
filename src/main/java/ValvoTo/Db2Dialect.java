package ValvoTo;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A dialect adapter for the IBM DB2 database, using the driver class com.ibm.db2.jcc.DB2Driver.
 */
public class Db2Dialect extends ReplicatedAccess {
  
	public static final String connectionClass = "com.ibm.db2.jcc.DB2Connection";
	public static final String driverClass = "com.ibm.db2.jcc.DB2Driver";
    private static final String[] urlPrefixes = { "jdbc:db2:" };
    /**
     * Names the Server, Port and Database parts that parseUrl maps from "//server:port/database".
     */
    private static final String urlTemplate = "${Server}:${Port}/${Database}";
    
    private String databaseName;
    
    
	public Db2Dialect(ConnectionProperties4 connectionProperties) {
    	super(connectionProperties);
    }
    
    /**
     * Overrides the base implementation to add the case sensitivity settings for this database. 
     */
    @Override
    protected ParamContext buildParamContext() throws Exception {
    	ParamContext paramContext = super.buildParamContext();
    	// Both flags fall back to false and are set on the context built by the base class.
    	boolean storeslowercaseidentifiers = DriverUtils.toBoolean(getSetting("storeslowercaseidentifiers"), false);
        paramContext.setStoresLowerCaseIdentifiers(storeslowercaseidentifiers);
        boolean storesuppercaseidentifiers = DriverUtils.toBoolean(getSetting("storesuppercaseidentifiers"), false);
        paramContext.setStoresUpperCaseIdentifiers(storesuppercaseidentifiers);
    	return paramContext;
    }

    /**
     * Lazily creates the driver information for this dialect.
     */
    @Override
    public DriverInfo getDriverInfo() {
    	// Only the first call sets property names and validation; later calls return the cached
    	// object.
    	if(driverInfo==null) {
    		driverInfo = super.getDriverInfo();
            driverInfo.propertyNames = new String[] {"database", "server"};
    		driverInfo.validateProperties = true;
    	}
    	return driverInfo;
    }
    
    /**
     * Returns the single catalog of this connection, which is the database name.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception{
    	ensureInitialized();
    	log("Invoking getCatalogs()", 5);
    	log("Single Catalog:" + databaseName, 5);
    	// One catalog, named by databaseName as set in connect.
    	return new CatalogInfo[] {new CatalogInfo(databaseName, null)};
    }
    
    /**
     * Returns the set of schemas in the current database, restricted by a pattern if provided.
     * 
     * @param schemaPattern Used to restrict the schemas returned.
     */
    @Override
	public SchemaInfo[] getSchemas(String schemaPattern) throws Exception {
    	ensureInitialized();  // make sure we've loaded everything first
        String fromPattern = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(schemaPattern) : schemaPattern;
        log(DriverUtils.format("Invoking getSchemas({0})", new String[] { fromPattern }), 5);
        return readSchemas(new QueryResult(connection.getMetaData().getSchemas()), fromPattern);
    }

    /**
     * Gets the columns of a table by querying SYSCAT.COLUMNS, ordered by column number.
     * The schema is only used as a filter when it is not empty.
     * 
     * @param catalog The catalog within which to evaluate tables.
     * @param schemaPattern The schema name to filter on.
     * @param tablePattern The table name to filter on.
     */
    @Override
    public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tablePattern) throws Exception {
    	ensureInitialized();  // make sure we've loaded everything first
        // fromTable holds the converted catalog argument and is passed to readColumns as the
        // catalog.
        String fromTable = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(catalog) : catalog;
        String fromSchema = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(schemaPattern) : schemaPattern;
        String fromPattern = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(tablePattern) : tablePattern;
    	log(DriverUtils.format("Invoking getColumns({0}, {1}, {2})", new String[] { fromTable, fromSchema, fromPattern }), 5);
    	
    	ParamList paramList = new ParamList();
    	StringBuilder sb = new StringBuilder();
    	sb.append("SELECT TABSCHEMA AS ").append("TABSCHEMA").append(", TABNAME, COLNAME, TYPENAME, KEYSEQ, LENGTH, COLNO, SCALE, NULLS, IDENTITY FROM SYSCAT.COLUMNS WHERE ");
    	// TABSCHEMA is filtered only for a non-empty schema, while the table name is always bound.
    	// Parameters are added in placeholder order, schema first.
    	if(!DriverUtils.isEmpty(fromSchema)) {
    		paramList.add(new NamedParam("", fromSchema));
			sb.append("TABSCHEMA=").append("?").append(" AND "); 
    	}
    	paramList.add(new NamedParam("", fromPattern));
		sb.append("TABNAME=").append("?").append(" ORDER BY COLNO");
		String sql = sb.toString();
		QueryResult rs = executeQuery(sql, paramList);
		return readColumns(rs, null, fromTable, fromSchema, fromPattern);
    }
    
    /**
     * Get a list of all the foreign key references that use this table or object.
     * @param catalogParam Specifies which catalog to match on; it is passed on as <code>null</code>.
     * @param schemaPattern Specifies the schema to match on.
     * @param tablePattern Specifies the table to match on.
     * @param scope Passed on to the base implementation.
     * @return An array of <code>ForeignKeyInfo</code> objects resulting from the request.
     */
    @Override
	public ForeignKeyInfo[] getForeignKeys(String catalogParam,
			String schemaPattern, String tablePattern, int scope) throws Exception {
		ensureInitialized();  // make sure we've loaded everything first
        // fromTable holds the catalog and is only logged.
        String fromTable = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(catalogParam) : catalogParam;
        String fromSchema = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(schemaPattern) : schemaPattern;
        String fromPattern = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(tablePattern) : tablePattern;
		log(DriverUtils.format("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[] { fromTable, fromSchema, fromPattern, scope + "" }), 5);
		
		// the catalog is always passed on as null
		return super.getForeignKeys(null, fromSchema, fromPattern, scope);
    }

    /**
     * Get a list of all the primary key columns that match the table qualifiers provided.
     * @param catalogParam The database catalog; it is passed on as <code>null</code>.
     * @param schemaPattern The schema to scan for tables to match.
     * @param tablePattern The table pattern to look for.
     * @return A set of primary keys that match the criteria.
     */
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalogParam,
			String schemaPattern, String tablePattern) throws Exception {
        String fromCatalog = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(catalogParam) : catalogParam;
        String fromSchema = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(schemaPattern) : schemaPattern;
        String fromPattern = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(tablePattern) : tablePattern;
    	log(DriverUtils.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] { fromCatalog, fromSchema, fromPattern }), 5);

    	// The converted catalog is only logged.
    	return super.getPrimaryKeys((String) null, fromSchema, fromPattern);
	}

    
    /**
     * Gets a list of procedures based on criteria passed in.
     * 
     * @param catalogPattern A catalog name (database name) for the procedure to reside in.
     * @param schemaPattern A pattern to match the schema to use to filter the results.
     * @param procedurePattern A pattern for the procedure being found. 
     * @return An array of <code>ProcedureInfo</code> items based on the criteria provided.
     */
    @Override
	public ProcedureInfo[] getProcedures(String catalogPattern,
			String schemaPattern, String procedurePattern) throws Exception {
    	ensureInitialized();  // make sure we've loaded everything first
        String fromCatalog = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(catalogPattern) : catalogPattern;
        String fromSchema = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(schemaPattern) : schemaPattern;
        log(DriverUtils.format("Invoking getProcedures({0}, {1})", new String[] { fromCatalog, fromSchema }), 5);
        // The metadata call gets null for catalog and procedure name, so every procedure of the
        // schema is fetched. procedurePattern goes to readProcedures without name conversion.
        return readProcedures(new QueryResult(connection.getMetaData().getProcedures(null, fromSchema, null)), fromCatalog, fromSchema, procedurePattern);
	}

    /**
     * Provide a listing of procedure parameters.
     * @param catalogName The database to look within for the requested item.
     * @param schemaName The schema to look within.
     * @param columnPattern The procedure pattern to search with.
     */
    @Override
    public ProcedureColumnInfo[] getProcedureParameters(String catalogName,
			String schemaName, String columnPattern) throws Exception {
    	ensureInitialized();  // make sure we've loaded everything first
        String fromCatalog = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(catalogName) : catalogName;
        String fromSchema = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(schemaName) : schemaName;
        String fromPattern = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(columnPattern) : columnPattern;
		log(DriverUtils.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[] { fromCatalog, fromSchema, fromPattern }), 5);

		// Catalog and column name are passed as null, so every parameter of the matching
		// procedures is returned.
		return readProcedureParameters(new QueryResult(connection.getMetaData().getProcedureColumns(null, fromSchema, fromPattern, null)), fromCatalog, fromSchema, fromPattern);
    }
    
    /**
     * Uses the DB2 <code>RENAME TABLE</code> syntax for table renames; everything else is
     * left to the base implementation.
     */
    @Override
	public String buildSql(SelectStatement selectStatement)
			throws Exception {
		if(selectStatement!=null && selectStatement instanceof AlterStatement) {
			AlterStatement alterStatement = (AlterStatement) selectStatement;
			// Only rename clauses get DB2 syntax; every other statement uses the base SQL.
			if(alterStatement.getClause() instanceof RenameTableClause) {
				RenameTableClause rename = (RenameTableClause) alterStatement.getClause();
				return DriverUtils.format("RENAME TABLE {0} TO {1}", new String[] {normalizeName(alterStatement.getTableName()), normalizeName(rename.getNewName())});
			}
		}
		return super.buildSql(selectStatement);
	}

    /**
     * Changes the definition of a column based on the criteria provided, with the column data
     * type alteration turned off.
     * @param aliter The definition for the corresponding columns.
     * @param options Options used for defining how to handle the process.
     */
    @Override
    public ChangeInfo alterColumn(ResultCursor aliter, TableRef newTable, MergeOptions options) throws Exception {
    	// The flag is cleared on the clone, so the options passed in keep their flags.
    	MergeOptions clonedOptions = options.clone();
    	// Only when mode 1 and flag 0x20 are both set is the flag dropped and a level-2 report
    	// issued. Otherwise the clone passes through unchanged.
    	if(clonedOptions.hasMode(1) && clonedOptions.hasFlag(0x20)) {
    		clonedOptions.flags &= ~0x20;
    		StringBuilder sb = new StringBuilder();
    		sb.append('[').append(getConnectionId()).append("|Q-Id]\t")
    			.append("[").append("SQL ").append("|").append("Cache ").append("] ");
    		report(2, sb.toString(), "The column data type alteration is disabled.", null);
    	}
		return super.alterColumn(aliter, newTable, clonedOptions);
	}

    /**
     * Merges the contents of one table into the other, matching rows on the key columns.
     * @param originalTable The source for the merge operation.
     * @param targetTable The table merged into.
     * @param options Options for the merge operation.
     */
    @Override
    public void mergeTable(TableRef originalTable, TableRef targetTable, MergeOptions options) throws Exception {
    	if(!supportsMerge()) {
    		throw new UnsupportedFeatureException(ErrorFactory.formatMessage("The merge operation is not supported in {0} data base.", new Object[] {getDatabaseType()}));
		}
    	// Columns and keys are read from the table merged into. The source must therefore have
    	// columns of the same names, because each one is referenced as B.name.
    	TableRef fromTable = new TableRef(normalizeName(targetTable.getCatalog()), normalizeName(targetTable.getSchema()), normalizeName(targetTable.getTable()));
    	ColumnInfo[] columnInfoList = getColumns(fromTable.getCatalog(), fromTable.getSchema(), fromTable.getTable());
		List<String> colNames = new ArrayList<String>();
		List<Integer> numbers = new ArrayList<Integer>();
		// i is the position in the COLNO-ordered list from getColumns. It becomes a key index for
		// buildMergeStatement when KEYSEQ marked the column as a key.
		for (int i = 0, leng = columnInfoList.length; i < leng; i++) {
			ColumnInfo ci = columnInfoList[i];
			colNames.add(ci.getName());
			if(ci.isPrimaryKey()) {
				numbers.add(i);
			}
		}
		int[] jdbcKeyIndices = new int[numbers.size()];
		for (int i = 0; i < jdbcKeyIndices.length; i++) {
			jdbcKeyIndices[i] = numbers.get(i);
		}
    	String sql = buildMergeStatement(fullName(fromTable), fullName(originalTable), colNames, jdbcKeyIndices);
    	ExecutableStatement statement = new ExecutableStatement(new BatchQuery(sql, null, QueryType.UNKNOWN), 1);
    	execute(statement, null, 0);
    }

    /**
     * Creates a table with the same configuration (columns, data types, identity attributes) as 
     * the one provided, using <code>CREATE TABLE ... LIKE</code>.
     * 
     * @param originalTable The table to clone.
     * @param alternateTable The table to create.
     * @param dropIfExists Drops the table to create first if it exists.
     */
    @Override
    public TableRef cloneTable(TableRef originalTable,
			TableRef alternateTable, boolean dropIfExists, MergeOptions options) throws Exception {
    	TableRef targetTable = new TableRef(normalizeName(alternateTable.getCatalog()), normalizeName(alternateTable.getSchema()), normalizeName(alternateTable.getTable()));
    	String clonedTable = fullName(targetTable);
    	String targetName = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(clonedTable) : clonedTable;
    	String originName = fullName(originalTable);
    	String sourceName = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(originName) : originName;
    	// Without dropIfExists an existing target is left alone, and the CREATE below then fails.
    	if(dropIfExists) {
    		dropTableIfExists(targetTable);
    	}
    	// LIKE copies column definitions and, with this clause, identity attributes. No rows are
    	// copied.
    	String sql = DriverUtils.format("CREATE TABLE {0} LIKE {1} INCLUDING IDENTITY COLUMN ATTRIBUTES", new String[] { targetName, sourceName });
    	ExecutableStatement statement = new ExecutableStatement(new BatchQuery(sql, null, QueryType.UNKNOWN), 1);
    	execute(statement, null, 0);
    	// The returned reference holds the normalized names, not the caller's.
    	return targetTable;
    }

    /**
     * Establishes the connection and then records the database name in upper case.
     */
    @Override
    protected void connect(boolean connectMetaData) throws Exception {
    	// The reflective call below reads connection, so it follows super.connect.
    	super.connect(connectMetaData);
    	// Read the database name through reflection on the driver's connection
    	databaseName = (String) connection.getClass().getMethod("getDatabaseName").invoke(connection);
    	// databaseName is upper-cased once here and then returned as catalog and schema by
    	// catalogOf, schemaOf, databaseOf and the key readers. A null name stays null.
    	if(databaseName!=null) {
    		databaseName = databaseName.toUpperCase();
    	}
    }
    
    /**
     * Returns the name of the database type that this class works with.
     */
    @Override
	protected String getDatabaseType() {
		return "DB2";
	}

    /**
     * Returns a {@link DriverLoader} for the DB2 driver class.
     */
    @Override
    protected DriverLoader loadDriver(String urlString, String userName, HashMap<String, String> propertyNames) throws Exception {
        // The URL, user and properties are not used. The class loaded is always the same name as
        // driverClass.
        return DriverLoader.load("com.ibm.db2.jcc.DB2Driver");
    }
	
	/**
	 * DB2 uses <code>LOCATE()</code> rather than <code>IndexOf()</code>.
	 */
    @Override
    protected QueryInterceptor createInterceptor() {
        return new IndexOfRewriter(this, true, true);
    }

    /**
     * Returns the database name as the catalog.
     */
    @Override    
    protected String catalogOf(QueryResult rs) throws Exception {
    	return databaseName;
    }

    /**
     * Returns the database name.
     */
    @Override    
    protected String schemaOf(QueryResult rs) throws Exception {
    	return databaseName;
    }

    @Override    
    protected String databaseOf(QueryResult rs) throws Exception {
    	return databaseName;
    }

    /**
     * Builds a JDBC connection URL for this driver from the connection information.
     * 
     * @param connectInfo The connection context information. 
     * @return A string for calling the DriverManager.getConnection call.
     * @throws java.lang.Exception Thrown in case no server or port is supplied. 
     */
    @Override
    protected String buildUrl(HashMap<String, String> connectInfo) throws Exception {
    	StringBuffer conStr = new StringBuffer();
		String info;
		info = connectInfo.get("server");
		if(info==null || info.length()==0) {
			throw new DataException("DB2", "You must provide a server to connect.");
		} else {
			conStr.append("jdbc:db2://").append(info).append(":");
			info = connectInfo.get("port");
			if(info==null || info.length()==0) {
				throw new DataException("DB2", "To connect please provide a value for port.");
			} else {
				conStr.append(info).append("/");
				info = connectInfo.get("database");
				if(info!=null && info.length()>0) {
					conStr.append(info).append(":");
				}
				info = connectInfo.get("user");
				if(info!=null && info.length()>0) {
					conStr.append("user=").append(info).append(";");
				}
				info = connectInfo.get("password");
				if(info!=null && info.length()>0) {
					conStr.append("password=").append(info).append(";");
				}
			}
		}
		return conStr.toString();
    }

	@Override
	protected ColumnInfo readColumn(QueryResult rs,
			List<String> schemas, String catalog, String origSchema, String origTable) throws Exception {
		String tableSchema = rs.getString("tabschema", origSchema);
		String tableName = rs.getString("tabname", origTable);
		String columnName = rs.getString("colname");
		String dataType = rs.getString("typename");	// the database name, not java.sql.Types
		String colTypes = describeType(-99, dataType);
		// Holds two name/value pairs: isSearchable with the described type, and SystemDataType
		// with the raw DB2 type name.
		ArrayList<String> colTypeParts = new ArrayList<String>();
		colTypeParts.add("isSearchable");
    	colTypeParts.add(colTypes);
    	colTypeParts.add("SystemDataType");
    	colTypeParts.add(dataType);
    	// Names jdbcTypeOf does not recognise become VARCHAR.
    	int jt = jdbcTypeOf(dataType);  // converted type
		boolean identity = DriverUtils.toBoolean(rs.getString("identity"), false);
		boolean pk = (rs.getInt("keyseq", 0)>0);  // zero means it's not a primary key
		// LENGTH falls back to 2000, and the column size is derived from it together with the
		// converted type.
		int length = rs.getInt("length", 2000);
    	// The catalog is always databaseName, whatever catalog was asked for.
    	ColumnInfo column = new ColumnInfo(rs.getInteger("COLNO"), databaseName, tableSchema, tableName, columnName, jt, 0, 
    			length, SqlTypeUtil.toLength(jt, length), rs.getInteger("scale"), false, true, false, 
    			DriverUtils.toBoolean(rs.getString("nulls"), false), false, pk, identity, null, null, colTypeParts);
		return column;
	}
	
	/**
	 * Converts value to a type expected by this driver when doing updates.
	 * @param value The value to convert.
	 * @return The converted value.
	 * @throws java.lang.Exception 
	 */
	@Override
	protected Object toDatabaseValue(Object value, int index, int sqlType) throws Exception {
		// DateCalculator values are converted before the SQL type is looked at, so they take this
		// path for any type. The 66647 branch below matches the VARCHAR(36) entry in
		// createTypeSet.
		if(value instanceof DateCalculator) {
			return convertDate((DateCalculator) value, dateContext);
		} else if(sqlType==Types.BOOLEAN) {
			// Booleans go out as 1 or 0 because the type set stores BOOLEAN in a SMALLINT column.
			if(value instanceof Boolean) {
				return (Boolean) value ? 1 : 0;
			}
		} else if(sqlType==66647) {
			// Convert to a string
			return value == null ? null : value.toString();
		}
		// Also reached by a non-Boolean value for a BOOLEAN column.
		return super.toDatabaseValue(value, index, sqlType);
	}
	
	/**
	 * Converts value to a type expected by this driver for retrieval purposes.
	 * @return The converted value.
	 * @throws java.lang.Exception 
	 */
	@Override
	protected Object readValue(ResultSet rs, int index, int sqlType) throws Exception {
		if(sqlType==Types.TIMESTAMP) {
			return readTimestamp(rs, index, dateContext);
		} else if(sqlType==Types.BINARY || sqlType==Types.VARBINARY || sqlType==Types.LONGVARBINARY) {
			// index is zero-based here, while JDBC columns start at 1.
			return rs.getBytes(index+1);
		} else {
			return super.readValue(rs, index, sqlType);
		}
	}

	/**
	 * Creates a set of connection properties based on the URL string provided.
	 * @param urlString Contains the URL and related parameters for obtaining the connection.
	 * @return A set of connection information in the properties.
	 * @throws java.lang.Exception
	 */
	@Override
	protected Hashtable parseUrl(String urlString) throws Exception {
		String tmpUrl = stripPrefix(urlString, urlPrefixes);
		// After the prefix is stripped, a remainder such as "//h:50000/D:user=u;" splits at the
		// first ":" after the path slash. That gives the pattern "//h:50000/D" and the query
		// string "user=u;". With no slash, or no ":" after it, the whole remainder is the pattern
		// and the query string stays empty.
		String queryString = "";
		String pattern = tmpUrl;
		// Searching from index 3 skips the leading "//" and the first character of the server, so
		// the slash found is the one before the database.
		int slashPos = tmpUrl.indexOf("/", 3);  // leave out the "//" and look for the next part
		if(slashPos!=-1) {
			// The search for ":" starts at the slash, so the ":" inside host:port is never taken
			// as the start of the properties.
			int dbPos = tmpUrl.indexOf(":", slashPos);
			if(dbPos!=-1) {
				pattern = tmpUrl.substring(0, dbPos);
				queryString = dbPos+1 < tmpUrl.length() ? tmpUrl.substring(dbPos+1) : "";
			}
		}
    	String rightPart = DriverUtils.applyTemplate(pattern, urlTemplate);
    	// The ";" is always added, so with no properties the string given to parseProperties ends
    	// in ";".
    	String entireUrl = rightPart + ";" + queryString;
        Hashtable connectInfo = ReplicationLogger.parseProperties(entireUrl);
        return connectInfo;
	}
	
    /**
     * Returns a SQL-type as an int from a DB2 type name.
     * 
     * @param fullTypeName The name of the type.
     * @return An integer flag value from java.sql.Types.
     */
	protected int jdbcTypeOf(String fullTypeName) {

    	// DECIMAL and NUMERIC map to DECIMAL. REAL, FLOAT and DECFLOAT map to FLOAT. CHARACTER,
    	// LONG VARCHAR and CLOB map to VARCHAR, as does any name not listed.
    	if(DriverUtils.matchesIgnoreCase(fullTypeName, "SMALLINT")) {
    		return Types.SMALLINT;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "INT") || DriverUtils.matchesIgnoreCase(fullTypeName, "INTEGER")) {
    		return Types.INTEGER;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "BIGINT")) {
    		return Types.BIGINT;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "DECIMAL") || DriverUtils.matchesIgnoreCase(fullTypeName, "NUMERIC")) {
    		return Types.DECIMAL;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "DOUBLE")) {
    		return Types.DOUBLE;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "REAL") || DriverUtils.matchesIgnoreCase(fullTypeName, "FLOAT") || DriverUtils.matchesIgnoreCase(fullTypeName, "DECFLOAT")) {
    		return Types.FLOAT;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "DATE")) {
    		return Types.DATE;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "TIME")) {
    		return Types.TIME;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "TIMESTAMP")) {
    		return Types.TIMESTAMP;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "CHARACTER") || DriverUtils.matchesIgnoreCase(fullTypeName, "VARCHAR") || DriverUtils.matchesIgnoreCase(fullTypeName, "LONG VARCHAR") || DriverUtils.matchesIgnoreCase(fullTypeName, "CLOB")) {
    		return Types.VARCHAR;
    	} else if(DriverUtils.matchesIgnoreCase(fullTypeName, "BLOB")) {
    		return Types.BLOB;
    	} else {
    		return Types.VARCHAR;
    	}
    }

	/**
	 * Creates the SQL required to find the largest value in a table based on the criteria provided.
	 * @param field The column to get the maximum value from.
	 * @param catalog The database to filter the results against.
	 * @param schema The schema to filter the results against.
	 * @param table The table we target in the query.
	 * @throws java.lang.Exception 
	 */
	@Override
	protected String buildMaxQuery(String field, String catalog, String schema, String table) throws Exception {
    	// Unlike cloneTable, the name parts are not passed through normalizeName.
    	TableRef targetTable = new TableRef(catalog, schema, table);
    	String tableName = fullName(targetTable);
    	String fromTable = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(tableName) : tableName;
        String fromField = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(field) : field;
		// The result is aliased to the field name. Field ID gives SELECT MAX(ID) AS ID FROM the
		// full table name.
		String sql = DriverUtils.format("SELECT MAX({0}) AS {1} FROM {2}", new String[] {fromField, fromField, fromTable});
		return sql;
	}

	/**
	 * Fills in the types used for type set creation, which is the feature used to define
	 * the types for new columns. 
	 */
	@Override
	protected Vector createTypeSet() {
		Vector<TypeInfo> tset = new Vector<TypeInfo>();
		TypeInfo ti;

    	// VARCHAR stops at 4000 and is not preferred, while the fixed CLOB entry below is
    	// preferred for the same generic name.
    	ti = new TypeInfo();
    	ti.typeName = "VARCHAR";
    	ti.sqlType = Types.VARCHAR;
    	ti.precision = 4000;
    	ti.createFormat = "VARCHAR({0})";
    	ti.createParams ="length";
    	ti.genericName = "VARCHAR";
    	ti.preferred = false;
    	ti.standard = true;
    	ti.defaultPrecision = null;
    	ti.defaultScale = null;
    	tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "CLOB";
    	ti.sqlType = Types.VARCHAR;
    	ti.precision = 1048576;
		ti.createFormat = "CLOB";
    	ti.createParams = null;
    	ti.genericName = "VARCHAR";
    	ti.preferred = true;
    	ti.standard = true;
    	ti.defaultPrecision = null;
    	ti.defaultScale = null;
    	tset.add(ti);

    	// This CLOB, and the BLOB further down, take an explicit length up to Integer.MAX_VALUE.
    	// Their fixed counterparts take no length.
    	ti = new TypeInfo();
    	ti.typeName = "CLOB";
    	ti.sqlType = Types.VARCHAR;
    	ti.precision = Integer.MAX_VALUE;
		ti.createFormat = "CLOB({0})";
    	ti.createParams = "length";
    	ti.genericName = "VARCHAR";
    	ti.preferred = false;
    	ti.standard = true;
    	ti.defaultPrecision = null;
    	ti.defaultScale = null;
    	tset.add(ti);

    	// SMALLINT is listed twice: here as the BOOLEAN storage type under the generic name BIT,
    	// and later as plain SMALLINT.
    	ti = new TypeInfo();
    	ti.typeName = "SMALLINT";
    	ti.sqlType = Types.BOOLEAN;
		ti.precision = 5;
		ti.createFormat = "SMALLINT";
		ti.createParams = null;
		ti.genericName = "BIT";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "BLOB";
    	ti.sqlType = Types.BINARY;
    	ti.precision = 1048576;
		ti.createFormat = "BLOB";
    	ti.createParams = null;
    	ti.genericName = "BINARY";
    	ti.preferred = true;
    	ti.standard = true;
    	ti.defaultPrecision = null;
    	ti.defaultScale = null;
    	tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "BLOB";
    	ti.sqlType = Types.BINARY;
    	ti.precision = Integer.MAX_VALUE;
		ti.createFormat = "BLOB({0})";
    	ti.createParams = "length";
    	ti.genericName = "BINARY";
    	ti.preferred = false;
    	ti.standard = true;
    	ti.defaultPrecision = null;
    	ti.defaultScale = null;
    	tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "BIGINT";
    	ti.sqlType = Types.BIGINT;
		ti.precision = 20;
		ti.createFormat = "BIGINT";
		ti.createParams = null;
		ti.genericName = "BIGINT";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "INT";
    	ti.sqlType = Types.INTEGER;
		ti.precision = 10;
		ti.createFormat = "INT";
		ti.createParams = null;
		ti.genericName = "INTEGER";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "SMALLINT";
    	ti.sqlType = Types.SMALLINT;
		ti.precision = 5;
		ti.createFormat = "SMALLINT";
		ti.createParams = null;
		ti.genericName = "SMALLINT";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "REAL";
    	ti.sqlType = Types.FLOAT;
		ti.precision = 24;
		ti.createFormat = "REAL";
		ti.createParams = null;
		ti.genericName = "FLOAT";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "DOUBLE";
    	ti.sqlType = Types.DOUBLE;
		ti.precision = 53;
		ti.createFormat = "DOUBLE";
		ti.createParams = null;
		ti.genericName = "DOUBLE";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	// The only entry with default precision and scale, 31 and 0, for DECIMAL({0}, {1}).
    	ti = new TypeInfo();
    	ti.typeName = "DECIMAL";
    	ti.sqlType = Types.DECIMAL;
		ti.precision = 31;
		ti.createFormat = "DECIMAL({0}, {1})";
		ti.createParams = "precision, scale";
		ti.genericName = "DECIMAL";
		ti.preferred = true;
		ti.standard = false;
		ti.defaultPrecision = "31";
		ti.defaultScale = "0";
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "DATE";
    	ti.sqlType = Types.DATE;
		ti.precision = 10;
		ti.createFormat = "DATE";
		ti.createParams = null;
		ti.genericName = "DATE";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "TIME";
    	ti.sqlType = Types.TIME;
		ti.precision = 8;
		ti.createFormat = "TIME";
		ti.createParams = null;
		ti.genericName = "TIME";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	ti = new TypeInfo();
    	ti.typeName = "TIMESTAMP";
    	ti.sqlType = Types.TIMESTAMP;
		ti.precision = 32;
		ti.createFormat = "TIMESTAMP";
		ti.createParams = null;
		ti.genericName = "TIMESTAMP";
		ti.preferred = true;
		ti.standard = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);

    	// The custom type code here is the one toDatabaseValue turns into a string before binding.
    	ti = new TypeInfo();
    	ti.typeName = "VARCHAR(36)";
    	ti.sqlType = 66647;
		ti.precision = 36;
		ti.createFormat = "VARCHAR({0})";
		ti.createParams = null;
		ti.genericName = "UUID";
		ti.preferred = false;
		ti.standard = false;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		tset.add(ti);
		
		return tset;
	}

	@Override
	protected ForeignKeyInfo readForeignKey(QueryResult rs,
			String tableName, String alias) throws Exception {
    	// Both key sides get databaseName as their catalog, and no catalog column is read from the
    	// result.
    	int keySeq = rs.getNumber("KEY_SEQ");	// index for the FK position this column has
    	String pkeyTableSchema = rs.getString("PKTABLE_SCHEM");
    	String pkeyTableName = rs.getString("PKTABLE_NAME");
    	String pkeyColumnName = rs.getString("PKCOLUMN_NAME");
    	String fkeyTableSchema = rs.getString("FKTABLE_SCHEM");
    	String fkeyTableName = rs.getString("FKTABLE_NAME");
    	String fkeyColumnName = rs.getString("FKCOLUMN_NAME");
    	String pkeyName = rs.getString("PK_NAME");
    	String fkeyName = rs.getString("FK_NAME");
		return new ForeignKeyInfo(keySeq, databaseName, pkeyTableSchema, pkeyTableName, 
				pkeyColumnName, databaseName, fkeyTableSchema, fkeyTableName,
				fkeyColumnName, pkeyName, fkeyName, rs.getInteger("DEFERRABILITY"), null);
	}

	@Override
	protected PrimaryKeyInfo readPrimaryKey(QueryResult rs,
			String tableName, String schemaName) throws Exception {
    	// The catalog comes from databaseName, not from the result.
    	int seq = rs.getNumber("KEY_SEQ");
    	String pkName = rs.getString("PK_NAME");
    	String cat = databaseName;
    	String schem = rs.getString("TABLE_SCHEM");
    	String primaryTable = rs.getString("TABLE_NAME");
    	String primaryColumn = rs.getString("COLUMN_NAME");
    	PrimaryKeyInfo pk = new PrimaryKeyInfo(seq, pkName, cat, schem, primaryTable, primaryColumn, null);
    	return pk;
	}
	
	/**
	 * Drops the table inside a compound statement so that a missing table is not an error. The
	 * name is placed inside the quoted EXECUTE IMMEDIATE text.
	 */
	private void dropTableIfExists(TableRef targetTable) throws Exception {
		String tableName = fullName(targetTable);
    	String fromTable = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(tableName) : tableName;
    	StringBuilder sb = new StringBuilder();
    	sb.append("BEGIN\n");
    	// SQLSTATE 42704 (undefined object) is ignored so a missing table is not an error
    	sb.append("  DECLARE CONTINUE HANDLER FOR SQLSTATE '42704'\n");
    	sb.append("  BEGIN END;\n");
    	sb.append("  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n");
    	sb.append("END\n");
		String sql = DriverUtils.format(sb.toString(), new String[] { fromTable });

		ExecutableStatement statement = new ExecutableStatement(new BatchQuery(sql, null, QueryType.UNKNOWN), 1);
    	execute(statement, new ParamList(), 0);
	}
	
	/**
	 * Creates the MERGE statement that merges content from one table or view into another table.
	 * @param fromTable The table merged into.
	 * @param targetTable The source of the rows.
	 * @param colNames The list of column names to consider.
	 * @param jdbcKeyIndices Indicates which columns (by index) to match up against for the merge.
	 * @return The MERGE statement.
	 * @throws java.lang.Exception
	 */
	private String buildMergeStatement(String fromTable, String targetTable, List<String> colNames, int[] jdbcKeyIndices) throws Exception {
		StringBuilder wherePart = new StringBuilder();
		StringBuilder setPart = new StringBuilder();
		StringBuilder insertNamePart = new StringBuilder();
		StringBuilder insertValuesPart = new StringBuilder();
    	// fromTable becomes alias A, the table written to; targetTable becomes alias B, the source
    	// of the rows.
    	String fromPattern = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(fromTable) : fromTable;
        String toPattern = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(targetTable) : targetTable;
		// Every column appears in the INSERT list and values. Key columns build the ON condition
		// and the rest build UPDATE SET. For columns ID (key) and NAME the result is MERGE INTO T
		// A USING S B ON (A.ID=B.ID) WHEN MATCHED THEN UPDATE SET A.NAME=B.NAME WHEN NOT MATCHED
		// THEN INSERT (ID,NAME) VALUES (B.ID,B.NAME), with each name passed through
		// quoteIdentifier.
		for(int k=0;k<colNames.size();k++) {
			boolean isKey = false;
			String name = colNames.get(k);
			name = ExecutableStatement.isNameConversionEnabled() ? DriverUtils.convertName(name) : name;
			if(insertNamePart.length()>0) {
				insertNamePart.append(",");
			}
			insertNamePart.append(quoteIdentifier(name));
			for(int kx=0;kx<jdbcKeyIndices.length;kx++) {
				// Key indices are positions in colNames, so both must come from the same column
				// order.
				if(jdbcKeyIndices[kx]==k) {
					isKey = true;
					break;
				}
			}
			if(isKey) {
				// Add to key
				if(wherePart.length()>0) {
					wherePart.append(" AND ");
				}
			    wherePart.append("A.").append(quoteIdentifier(name)).append("=B.").append(quoteIdentifier(name));
			} else {
				// Add to set
				if(setPart.length()>0) {
					setPart.append(",");
				}
				setPart.append("A.").append(quoteIdentifier(name)).append("=B.").append(quoteIdentifier(name));
			}
			if(insertValuesPart.length()>0) {
				insertValuesPart.append(",");
			}
			insertValuesPart.append("B.").append(quoteIdentifier(name));
		}
		// When every column is a key, setPart is empty and the WHEN MATCHED clause is left out,
		// since UPDATE SET needs at least one assignment. A table without a key matches no row,
		// so every row is inserted.
		return "MERGE INTO " + fromPattern + " A USING " + toPattern + " B ON (" + (wherePart.length() > 0 ? wherePart.toString() : "1=0") + ")" + (setPart.length()>0 ? " WHEN MATCHED THEN UPDATE SET " + setPart.toString() : "") 
				+ " WHEN NOT MATCHED THEN INSERT (" + insertNamePart.toString() + ") VALUES (" + insertValuesPart.toString() +")";
	}
	
	/**
	 * Installed by createInterceptor. Turns INDEXOF calls into LOCATE arithmetic in both
	 * expressions and columns; every other node goes to the base rewriter.
	 */
	private class IndexOfRewriter extends QueryInterceptor {
	
		public IndexOfRewriter(SqlExecutor executor, boolean enableExpressions, boolean enableColumns) {
			super(executor, enableExpressions, enableColumns);
		}
	
		/**
		 * Rewrites INDEXOF(a, b) as LOCATE(b, a) - 1, since LOCATE takes its first two
		 * arguments in the other order and counts from 1.
		 */
		@Override
		protected SqlExpr rewriteExpression(SqlExpr pair) throws Exception {
			if(pair instanceof FunctionCall) {
				FunctionCall fc = (FunctionCall) pair;
				// LOCATE counts from 1 and gives 0 for no match. INDEXOF('abc', 'b') therefore
				// becomes LOCATE('b', 'abc') - 1 = 1, and a missing substring gives -1. Parameters
				// 0 and 1 are read directly, so the call needs at least two arguments.
				if(DriverUtils.equalsIgnoreCase(fc.getName(), "INDEXOF")) {
					NodeList params = fc.getParameters();
					// Swap the first two parameters for LOCATE
					SqlExpr sqlExpr = (SqlExpr) params.get(0);
					params.set(0, (SqlExpr) params.get(1));
					// The swap changes the list returned by fc.getParameters(), and that same list
					// is handed to the new LOCATE call.
					params.set(1, sqlExpr);
					FunctionCall locateInStringCall = new FunctionCall("LOCATE", fc.getQualifier(), 
							params, fc.getAlias(), fc.getOptions());
					PairExpression diffExpr = new PairExpression(Operator.MINUS, locateInStringCall, new ColumnRef(DataType.NUMBER, "1"));
					return diffExpr;
				}
			}
	        return super.rewriteExpression(pair);
	    }
	    
		/**
		 * Rewrites INDEXOF(a, b) as LOCATE(b, a) - 1, wrapped as a column expression.
		 */
		@Override
		protected ColumnExpression rewriteColumn(ColumnExpression pair) throws Exception {
			if(pair instanceof FunctionCall) {
				FunctionCall fc = (FunctionCall) pair;
				if(DriverUtils.equalsIgnoreCase(fc.getName(), "INDEXOF")) {
					NodeList params = fc.getParameters();
					// Swap the first two parameters for LOCATE
					SqlExpr sqlExpr = (SqlExpr) params.get(0);
					params.set(0, (SqlExpr) params.get(1));
					params.set(1, sqlExpr);
					FunctionCall locateInStringCall = new FunctionCall("LOCATE", fc.getQualifier(), 
							params, fc.getAlias(), fc.getOptions());
					PairExpression diffExpr = new PairExpression(Operator.MINUS, locateInStringCall, new ColumnRef(DataType.NUMBER, "1"));
					// Same rewrite as rewriteExpression, wrapped so that the result is a
					// ColumnExpression.
					WrappedExpression wrapper = new WrappedExpression(diffExpr);
					return wrapper;
				}
			}
	        return super.rewriteColumn(pair);
	    }
	    
	}
	
    /**
     * Indicates whether a database URL or driver name is meant for this DB2 dialect adapter or not.
     * 
     * @param urlValue The string to evaluate.
     * @return Whether the string passed in matches "db2" or the DB2 driver class.
     */
    public static boolean isDb2Url(String urlValue) {
		// An empty value gives false. Otherwise the value must match "db2" or driverClass,
		// ignoring case.
		return !DriverUtils.isEmpty(urlValue) && (DriverUtils.matchesIgnoreCase(urlValue, "db2") || DriverUtils.matchesIgnoreCase(urlValue, driverClass));
	}

}
