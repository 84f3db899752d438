package ValvoTo;

/**
 * Base of the destination databases that the driver reaches through another JDBC driver: the
 * driver it loaded and the options its statements run under.
 */
public abstract class SqlExecutor implements ConnectionWrapper, TableOperations {
    /** The destination's JDBC driver, once loaded. */
    public java.sql.Driver driver;
    protected ExecutionOptions options = new ExecutionOptions();

    public ExecutionOptions getOptions() { return options; }

    /** The generic description of a java.sql.Types type. */
    public static TypeInfo typeInfoOf(int sqlType) {
        TypeInfo type = new TypeInfo();
        type.sqlType = sqlType;
        type.jdbcTypeName = SqlTypes.nameOf(sqlType);
        return type;
    }

    // ---- Connection to the destination database (the dialects of REPLICATE extend this) ----

    /** The connection properties the destination is opened with; null when none are given. */
    protected ConnectionProperties4 properties;
    /** The open JDBC connection to the destination, or null before connect. */
    protected java.sql.Connection connection;

    protected SqlExecutor() { }

    protected SqlExecutor(ConnectionProperties4 properties) {
        this.properties = properties;
    }

    /** A connection property, names ignoring case; null when unset. */
    public String getProperty(String name) {
        return properties == null ? null : properties.getProperty(name);
    }

    public String getSetting(String name) { return getProperty(name); }

    /** Writes a message to the connection's log at the level given. */
    protected void log(String message, int level) {
        TraceSink logger = properties == null ? null : properties.getLogger();
        if (logger != null) logger.log(level, message);
    }

    protected void logFormatted(int level, String pattern, String[] args) {
        log(DriverUtils.format(pattern, (Object[]) args), level);
    }

    /** The connection properties as a name/value map, for building the URL. */
    protected java.util.HashMap<String, String> getConnectionProperties() {
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        if (properties != null && properties.getPropertyNames() != null) {
            for (String n : properties.getPropertyNames()) {
                String v = properties.getProperty(n);
                if (v != null) map.put(n.toLowerCase(java.util.Locale.ROOT), v);
            }
        }
        return map;
    }

    /** The JDBC URL of the destination; dialects build it from their properties. */
    protected String buildUrl(java.util.HashMap<String, String> props) throws Exception {
        return buildConnectionUrl(props);
    }

    protected String buildConnectionUrl(java.util.HashMap<String, String> props) throws Exception {
        String url = props.get("url");
        return url != null ? url : props.get("connectionstring");
    }

    /** The loader of the destination's JDBC driver. */
    protected DriverLoader createConnection(String url, String connectionString, java.util.HashMap<String, String> props) throws Exception {
        return loadDriver(url, connectionString, props);
    }

    protected DriverLoader loadDriver(String url, String connectionString, java.util.HashMap<String, String> props) throws Exception {
        return createDriverFactory(url, connectionString, props);
    }

    protected DriverLoader createDriverFactory(String url, String connectionString, java.util.HashMap<String, String> props) throws Exception {
        return DriverLoader.fromSource(url);
    }

    /** Opens the connection when it is not open; subclasses read what they need in onConnect. */
    protected void connect(boolean open) throws Exception {
        if (connection != null && !connection.isClosed()) return;
        if (!initialized) {
            initialize();
            initialized = true;
        }
        java.util.HashMap<String, String> props = getConnectionProperties();
        DriverInfo info0 = getDriverInfo();
        if (info0 != null) info0.validate(props);
        String url = buildUrl(props);
        // a dialect that builds no URL of its own is reached by the one it was given
        if (DriverUtils.isNullOrEmpty(url)) url = props.get("url") != null ? props.get("url") : props.get("connectionstring");
        if (DriverUtils.isNullOrEmpty(url)) throw new SqlException(getDatabaseType(), "No connection URL is set for the destination database.");
        DriverLoader loader = createConnection(url, props.get("connectionstring"), props);
        java.util.Properties info = new java.util.Properties();
        if (props.get("user") != null) info.setProperty("user", props.get("user"));
        if (props.get("password") != null) info.setProperty("password", props.get("password"));
        connection = loader.connect(url, info);
        driver = loader.getDriver(url);
        log("Connected to " + getDatabaseType(), 3);
        statementPreprocessor = createInterceptor();
        onConnect(open);
        identifierFormatter = paramContext = metaDataConfig = buildParamContext();
    }

    protected void onConnect(boolean open) throws Exception { }

    public void close() throws Exception {
        java.sql.Connection c = connection;
        connection = null;
        if (c != null) c.close();
    }

    /** Connects when the connection is not open yet (or was closed). */
    protected void checkOpen() throws Exception {
        if (connection == null || connection.isClosed()) connect(false);
    }

    protected void ensureInitialized() throws Exception { checkOpen(); }

    protected void ensureOpen() throws Exception { checkOpen(); }

    protected void ensureConnected() throws Exception { checkOpen(); }

    /** The name of the destination database type, for messages. */
    protected String getDatabaseType() { return getDialectName(); }

    protected String getDialectName() { return getClass().getSimpleName(); }

    /** Runs a query with its values bound as parameters, in list order. */
    public QueryResult executeQuery(String sql, NodeList<? extends NamedParam> params) throws Exception {
        checkOpen();
        log("Executing query: " + sql, 4);
        java.sql.PreparedStatement ps = connection.prepareStatement(sql);
        try {
            bind(ps, params);
            java.sql.ResultSet rs = ps.executeQuery();
            ps.closeOnCompletion();
            return new QueryResult(rs);
        } catch (Exception e) {
            ps.close();
            throw e;
        }
    }

    /** Runs a statement with its values bound as parameters; the update count. */
    public int execute(Command command, NodeList<? extends NamedParam> params, int kind) throws Exception {
        checkOpen();
        String sql = command.getQuery().getSql();
        log("Executing statement: " + sql, 4);
        try (java.sql.PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute() ? -1 : ps.getUpdateCount();
        }
    }

    private void bind(java.sql.PreparedStatement ps, NodeList<? extends NamedParam> params) throws Exception {
        if (params == null) return;
        for (int i = 0; i < params.size(); i++) {
            NamedParam p = params.get(i);
            setParameter(ps, i + 1, p.getName(), p.getType(), p.getValue(), 0);
        }
    }

    /** The name in double quotes, as standard SQL quotes it. */
    public String quoteIdentifier(String name) {
        return name == null ? null : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The name without the quotes or brackets around it. */
    protected String normalizeName(String name) {
        if (name == null || name.length() < 2) return name;
        char f = name.charAt(0), l = name.charAt(name.length() - 1);
        if ((f == '"' && l == '"') || (f == '`' && l == '`') || (f == '[' && l == ']')) return name.substring(1, name.length() - 1);
        return name;
    }

    /** The schema-qualified, quoted name of a table (its catalog is the connection's database). */
    protected String fullName(TableRef table) {
        String schema = normalizeName(table.getTable()), name = normalizeName(table.getName());
        return DriverUtils.isNullOrEmpty(schema) ? quoteIdentifier(name) : quoteIdentifier(schema) + "." + quoteIdentifier(name);
    }

    protected String getQualifiedName(TableRef table) { return fullName(table); }

    protected String quoteTableName(TableRef table) { return fullName(table); }

    /** Whether the destination runs MERGE statements. */
    protected boolean supportsMerge() { return true; }

    /** What the destination's driver needs; dialects fill in their own. */
    protected DriverInfo driverInfo;

    public DriverInfo getDriverInfo() {
        return new DriverInfo(driver == null ? null : driver.getClass().getName(), null);
    }

    // ---- Reading the destination's JDBC metadata results ----

    protected String catalogOf(QueryResult rs) throws Exception { return getCatalogName(rs); }

    protected String getCatalogName(QueryResult rs) throws Exception { return getCatalogName((ResultCursor) rs); }

    protected String getCatalogName(ResultCursor rs) throws Exception { return rs.getString("TABLE_CAT", null); }

    protected String schemaOf(QueryResult rs) throws Exception { return getSchemaName(rs); }

    protected String getSchemaName(QueryResult rs) throws Exception { return getSchemaForRow(rs); }

    protected String getSchemaForRow(ResultCursor rs) throws Exception { return rs.getString("TABLE_SCHEM", null); }

    /** The schema of a type a row names (e.g. of a procedure parameter); null when the rows give none. */
    protected String getTypeSchema(ResultCursor rs) throws Exception { return null; }

    private String catalogFor(ResultCursor rs) throws Exception {
        return rs instanceof QueryResult ? catalogOf((QueryResult) rs) : getCatalogName(rs);
    }

    private String schemaFor(ResultCursor rs) throws Exception {
        return rs instanceof QueryResult ? schemaOf((QueryResult) rs) : getSchemaForRow(rs);
    }

    /** The rows as a JDBC result; the row hooks that read a QueryResult need one. */
    private static QueryResult asQueryResult(ResultCursor rs) throws SqlException {
        if (rs instanceof QueryResult) return (QueryResult) rs;
        if (rs.getResultSet() != null) return new QueryResult(rs.getResultSet());
        throw new SqlException("SqlExecutor", "The rows are not a JDBC result.");
    }

    protected String databaseOf(QueryResult rs) throws Exception { return catalogOf(rs); }

    /** The distinct catalogs of a metadata result, which it closes. */
    protected CatalogInfo[] readCatalogs(ResultCursor rs) throws Exception {
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        try {
            while (rs.next()) names.add(catalogFor(rs));
        } finally {
            rs.close();
        }
        java.util.List<CatalogInfo> list = new java.util.ArrayList<>();
        for (String n : names) list.add(new CatalogInfo(n, null));
        return list.toArray(new CatalogInfo[0]);
    }

    /** The schemas of a metadata result, which it closes; a row without a catalog gets the one given. */
    protected SchemaInfo[] readSchemas(ResultCursor rs, String catalog) throws Exception {
        java.util.List<SchemaInfo> list = new java.util.ArrayList<>();
        try {
            while (rs.next()) {
                String cat = catalogFor(rs);
                list.add(new SchemaInfo(cat != null ? cat : catalog, schemaFor(rs), null));
            }
        } finally {
            rs.close();
        }
        return list.toArray(new SchemaInfo[0]);
    }
    /**
     * The table with its name cut to maxLength characters, the destination's limit for table
     * names; the table itself when the name fits or maxLength is not above 0.
     */
    public static TableRef resolveTable(PropertyPath table, int maxLength) {
        String name = table == null ? null : table.getName();
        if (name == null || maxLength <= 0 || name.length() <= maxLength || table.hasQuery()) return TableRef.of(table);
        return new TableRef(table.getSchema(), table.getTable(), name.substring(0, maxLength), table.getAlias(), table.getHandler(),
                table.getParent(), table.getQuery(), table.getContext(), table.getPolicy(), table.getLimit());
    }

    /** Public entry points: each goes through the hook that dialects override. */
    public CatalogInfo[] getCatalogs() throws Exception { return getCatalogs2(); }

    public CatalogInfo[] getCatalogs2() throws Exception { return getCatalogs3(); }

    public CatalogInfo[] getCatalogs3() throws Exception {
        checkOpen();
        return readCatalogs(new QueryResult(connection.getMetaData().getCatalogs()));
    }

    public SchemaInfo[] getSchemas(String catalog) throws Exception { return getSchemas2(catalog); }

    public SchemaInfo[] getSchemas2(String catalog) throws Exception { return getSchemas3(catalog); }

    public SchemaInfo[] getSchemas3(String catalog) throws Exception {
        checkOpen();
        return readSchemas(new QueryResult(connection.getMetaData().getSchemas(catalog, null)), catalog);
    }

    /** Tables (tableOnly) or views of a schema. */
    protected Table[] getTableDescriptors(String catalog, String schema, boolean tableOnly) throws Exception {
        return getTables3(catalog, schema, tableOnly);
    }

    protected TableInfo[] getTables3(String catalog, String schema, boolean tableOnly) throws Exception {
        checkOpen();
        return readTables(new QueryResult(connection.getMetaData().getTables(catalog, schema, null, new String[] { tableOnly ? "TABLE" : "VIEW" })), catalog, schema, tableOnly);
    }

    protected TableInfo[] readTables(ResultCursor rs, String catalog, String schema, boolean tableOnly) throws Exception {
        java.util.List<TableInfo> list = new java.util.ArrayList<>();
        try {
            while (rs.next()) {
                list.add(new TableInfo(rs.getString("TABLE_CAT", catalog), rs.getString("TABLE_SCHEM", schema), rs.getString("TABLE_NAME"),
                        rs.getString("TABLE_TYPE", tableOnly ? "TABLE" : "VIEW"), null, rs.getString("REMARKS", null), false, null));
            }
        } finally {
            rs.close();
        }
        return list.toArray(new TableInfo[0]);
    }

    /** The columns of a table, with its primary key columns flagged. */
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        return getColumns3(catalog, schema, table);
    }

    public ColumnInfo3[] getColumns3(String catalog, String schema, String table) throws Exception {
        return getColumns4(catalog, schema, table);
    }

    public ColumnInfo3[] getColumns4(String catalog, String schema, String table) throws Exception {
        return loadColumns(catalog, schema, table);
    }

    protected ColumnInfo[] loadColumns(String catalog, String schema, String table) throws Exception {
        checkOpen();
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (PrimaryKeyInfo k : getPrimaryKeys(catalog, schema, table)) keys.add(k.getColumn());
        return readColumns(new QueryResult(connection.getMetaData().getColumns(catalog, schema, table, null)), keys, catalog, schema, table);
    }

    protected ColumnInfo[] readColumns(ResultCursor rs, java.util.List<String> keys, String catalog, String schema, String table) throws Exception {
        java.util.List<ColumnInfo> list = new java.util.ArrayList<>();
        try {
            while (rs.next()) {
                ColumnInfo3 c = readColumn(asQueryResult(rs), keys, catalog, schema, table);
                list.add(c instanceof ColumnInfo ? (ColumnInfo) c : ColumnInfo.create(c.getOrdinal(), c.getTableName(), null, c.getName(), c.getName(), c));
            }
        } finally {
            rs.close();
        }
        return list.toArray(new ColumnInfo[0]);
    }

    /** A column of a JDBC getColumns result. */
    protected ColumnInfo3 readColumn(QueryResult rs, java.util.List<String> keys, String catalog, String schema, String table) throws Exception {
        String name = rs.getString("COLUMN_NAME");
        int type = rs.getInt("DATA_TYPE", java.sql.Types.VARCHAR), size = rs.getInt("COLUMN_SIZE", 0);
        return new ColumnInfo(rs.getInt("ORDINAL_POSITION", 0), rs.getString("TABLE_CAT", catalog), rs.getString("TABLE_SCHEM", schema),
                rs.getString("TABLE_NAME", table), null, name, name, type, 0, size, size, rs.getInt("DECIMAL_DIGITS", 0), false, true, false,
                rs.getInt("NULLABLE", java.sql.DatabaseMetaData.columnNullable) != java.sql.DatabaseMetaData.columnNoNulls, false,
                keys != null && keys.contains(name), "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT", null)), rs.getString("REMARKS", null),
                null, java.util.Arrays.asList("SystemDataType", rs.getString("TYPE_NAME", null)));
    }

    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return getPrimaryKeys2(catalog, schema, table);
    }

    public PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schema, String table) throws Exception {
        return getPrimaryKeys3(catalog, schema, table);
    }

    public PrimaryKeyInfo[] getPrimaryKeys3(String catalog, String schema, String table) throws Exception {
        checkOpen();
        return readPrimaryKeys(new QueryResult(connection.getMetaData().getPrimaryKeys(catalog, schema, table)), catalog, schema);
    }

    protected PrimaryKeyInfo[] readPrimaryKeys(ResultCursor rs, String catalog, String schema) throws Exception {
        java.util.List<PrimaryKeyInfo> list = new java.util.ArrayList<>();
        try {
            while (rs.next()) list.add(rs instanceof QueryResult ? readPrimaryKey((QueryResult) rs, catalog, schema) : readPrimaryKeyRow(rs, catalog, schema));
        } finally {
            rs.close();
        }
        return list.toArray(new PrimaryKeyInfo[0]);
    }

    protected PrimaryKeyInfo readPrimaryKey(QueryResult rs, String catalog, String schema) throws Exception {
        return readPrimaryKeyRow(rs, catalog, schema);
    }

    protected PrimaryKeyInfo readPrimaryKeyRow(ResultCursor rs, String catalog, String schema) throws Exception {
        return new PrimaryKeyInfo((short) rs.getInt("KEY_SEQ", 0), rs.getString("PK_NAME", null), rs.getString("TABLE_CAT", catalog),
                rs.getString("TABLE_SCHEM", schema), rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"), null);
    }

    /** Keys that the table exports (type 2) or imports (any other type). */
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int type) throws Exception {
        return getForeignKeys2(catalog, schema, table, type);
    }

    public ForeignKeyInfo[] getForeignKeys2(String catalog, String schema, String table, int type) throws Exception {
        return getForeignKeys3(catalog, schema, table, type);
    }

    public ForeignKeyInfo[] getForeignKeys3(String catalog, String schema, String table, int type) throws Exception {
        return getCrossReference(catalog, schema, table, type);
    }

    public ForeignKeyInfo[] getCrossReference(String catalog, String schema, String table, int type) throws Exception {
        checkOpen();
        java.sql.DatabaseMetaData md = connection.getMetaData();
        return readForeignKeys(new QueryResult(type == 2 ? md.getExportedKeys(catalog, schema, table) : md.getImportedKeys(catalog, schema, table)), catalog, schema);
    }

    protected ForeignKeyInfo[] readForeignKeys(ResultCursor rs, String catalog, String schema) throws Exception {
        java.util.List<ForeignKeyInfo> list = new java.util.ArrayList<>();
        try {
            while (rs.next()) list.add(rs instanceof QueryResult ? readForeignKey((QueryResult) rs, catalog, schema) : readForeignKeyRow(rs, catalog, schema));
        } finally {
            rs.close();
        }
        return list.toArray(new ForeignKeyInfo[0]);
    }

    protected ForeignKeyInfo readForeignKey(QueryResult rs, String catalog, String schema) throws Exception {
        return readForeignKeyRow(rs, catalog, schema);
    }

    protected ForeignKeyInfo readForeignKeyRow(ResultCursor rs, String catalog, String schema) throws Exception {
        return new ForeignKeyInfo((short) rs.getInt("KEY_SEQ", 0), rs.getString("PKTABLE_CAT", catalog), rs.getString("PKTABLE_SCHEM", schema),
                rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"), rs.getString("FKTABLE_CAT", catalog), rs.getString("FKTABLE_SCHEM", schema),
                rs.getString("FKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PK_NAME", null), rs.getString("FK_NAME", null),
                rs.getInt("DEFERRABILITY", java.sql.DatabaseMetaData.importedKeyNotDeferrable), null);
    }

    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        return getProcedures2(catalog, schema, procedure);
    }

    public ProcedureInfo[] getProcedures2(String catalog, String schema, String procedure) throws Exception {
        checkOpen();
        return readProcedures(new QueryResult(connection.getMetaData().getProcedures(catalog, schema, procedure)), catalog, schema, procedure);
    }

    /** The procedures of a result whose names match the pattern (% and _ as in LIKE; null matches all). */
    protected ProcedureInfo[] readProcedures(ResultCursor rs, String catalog, String schema, String pattern) throws Exception {
        java.util.List<ProcedureInfo> list = new java.util.ArrayList<>();
        try {
            while (rs.next()) {
                String name = rs.getString("PROCEDURE_NAME");
                if (!likeMatches(name, pattern)) continue;
                list.add(new ProcedureInfo(rs.getString("PROCEDURE_CAT", catalog), rs.getString("PROCEDURE_SCHEM", schema), name,
                        rs.getInt("PROCEDURE_TYPE", 0) == java.sql.DatabaseMetaData.procedureReturnsResult ? "FUNCTION" : "PROCEDURE", null, rs.getString("REMARKS", null)));
            }
        } finally {
            rs.close();
        }
        return list.toArray(new ProcedureInfo[0]);
    }

    static boolean likeMatches(String name, String pattern) {
        if (pattern == null || "%".equals(pattern)) return true;
        if (name == null) return false;
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) re.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        return name.matches("(?is)" + re);
    }

    public ColumnMeta2[] getProcedureColumns2(String catalog, String schema, String procedure) throws Exception {
        return getProcedureParameters(catalog, schema, procedure);
    }

    public ProcedureColumnInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
        checkOpen();
        return readProcedureParameters(new QueryResult(connection.getMetaData().getProcedureColumns(catalog, schema, procedure, null)), catalog, schema, procedure);
    }

    protected ProcedureColumnInfo[] readProcedureColumns(ResultCursor rs, String catalog, String schema, String procedure) throws Exception {
        return readProcedureParameters(rs, catalog, schema, procedure);
    }

    protected ProcedureColumnInfo[] readProcedureParameters(ResultCursor rs, String catalog, String schema, String procedure) throws Exception {
        java.util.List<ProcedureColumnInfo> list = new java.util.ArrayList<>();
        try {
            while (rs.next()) list.add(readProcedureParameter(asQueryResult(rs), catalog, schema, procedure));
        } finally {
            rs.close();
        }
        return list.toArray(new ProcedureColumnInfo[0]);
    }

    /** A parameter of a JDBC getProcedureColumns result; its direction as NamedParam's IN, OUT, INOUT, RETURN. */
    protected ProcedureColumnInfo readProcedureParameter(QueryResult rs, String catalog, String schema, String procedure) throws Exception {
        int kind = rs.getInt("COLUMN_TYPE", java.sql.DatabaseMetaData.procedureColumnIn);
        int direction = kind == java.sql.DatabaseMetaData.procedureColumnOut ? NamedParam.OUT
                : kind == java.sql.DatabaseMetaData.procedureColumnInOut ? NamedParam.INOUT
                : kind == java.sql.DatabaseMetaData.procedureColumnReturn || kind == java.sql.DatabaseMetaData.procedureColumnResult ? NamedParam.RETURN : NamedParam.IN;
        String proc = rs.getString("PROCEDURE_NAME", procedure), schem = rs.getString("PROCEDURE_SCHEM", schema);
        return new ProcedureColumnInfo(rs.getInt("ORDINAL_POSITION", 0), schem == null ? proc : schem + "." + proc, rs.getString("PROCEDURE_CAT", catalog),
                schem, proc, rs.getString("COLUMN_NAME"), direction, rs.getInt("DATA_TYPE", java.sql.Types.VARCHAR), rs.getInt("LENGTH", 0),
                rs.getInt("PRECISION", 0), rs.getInt("SCALE", 0), rs.getInt("NULLABLE", 1) != java.sql.DatabaseMetaData.procedureNoNulls, false,
                rs.getString("TYPE_NAME", null), rs.getString("REMARKS", null), null);
    }

    // ---- Building and running the destination's SQL ----

    /** Rewrites statements before they are built (e.g. functions the destination names otherwise). */
    protected QueryInterceptor statementPreprocessor;
    /** Identifier quoting and parameter marker of the destination. */
    protected ParamContext identifierFormatter;
    /** The zone date values are written and read in. */
    protected java.util.Calendar dateContext = java.util.Calendar.getInstance();
    protected java.util.TimeZone timeZone = java.util.TimeZone.getDefault();
    /** The pattern date values are written with when a destination takes them as text. */
    protected String dateFormat = "yyyy-MM-dd HH:mm:ss";
    private static final java.util.concurrent.atomic.AtomicInteger IDS = new java.util.concurrent.atomic.AtomicInteger();
    private final int connectionId = IDS.incrementAndGet();

    public int getConnectionId() { return connectionId; }

    /** Logs a report line: prefix, message and the error's message when there is one. */
    protected void report(int level, String prefix, String message, Exception error) {
        log((prefix == null ? "" : prefix) + message + (error == null ? "" : " " + error.getMessage()), level);
    }

    /** The capabilities of this provider. */
    public Settings getSettings() { return Settings.capabilities; }

    protected QueryInterceptor createInterceptor() { return createDialect(); }

    protected QueryInterceptor createDialect() { return createSqlBuilder(); }

    protected QueryInterceptor createSqlBuilder() { return null; }

    /** The quoting and parameter syntax of the destination, from its JDBC metadata. */
    protected ParamContext buildParamContext() throws Exception { return getParameterSyntax(); }

    protected ParamContext getParameterSyntax() throws Exception { return getMetaDataConfig(); }

    protected ParamContext getMetaDataConfig() throws Exception {
        String q = "\"";
        boolean lower = false, upper = false, schemas = true;
        if (connection != null) {
            java.sql.DatabaseMetaData md = connection.getMetaData();
            String s = md.getIdentifierQuoteString();
            if (s != null && !s.isBlank()) q = s.trim();
            lower = md.storesLowerCaseIdentifiers();
            upper = md.storesUpperCaseIdentifiers();
            schemas = md.supportsSchemasInDataManipulation();
        }
        return new ParamContext(q + "%s" + q, "?", true, lower, schemas, upper, false);
    }

    /** The dialect the destination's SQL is written in: standard double-quoted names. */
    protected DialectDef getDialectDef() { return new GenericDialect(); }

    /** The destination's text of a statement, after the preprocessor's rewrites. */
    public String buildSql(SelectStatement statement) throws Exception { return translateQuery(statement); }

    public String translateQuery(SqlNode statement) throws Exception { return toSql(statement); }

    public String toSql(SqlNode statement) throws Exception {
        if (statementPreprocessor != null) statementPreprocessor.intercept(statement);
        SqlBuilder builder = SqlBuilder.create(getDialectDef());
        builder.setFormatter(identifierFormatter != null ? identifierFormatter : buildParamContext());
        return builder.build(statement);
    }

    /** The URL without the first of the prefixes it starts with (ignoring case). */
    protected static String stripPrefix(String url, String[] prefixes) {
        if (url == null || prefixes == null) return url;
        for (String p : prefixes) if (url.regionMatches(true, 0, p, 0, p.length())) return url.substring(p.length());
        return url;
    }

    /** The connection properties of a URL: "Name=value;" pairs after its prefix. */
    protected java.util.Hashtable parseUrl(String url) throws Exception {
        return parseConnectionUrl(url);
    }

    protected java.util.Hashtable parseConnectionUrl(String url) throws Exception {
        String rest = url == null ? "" : url.replaceFirst("(?i)^jdbc:[^:]+:", "");
        return ReplicationLogger.parseProperties(rest);
    }

    /** A query of the largest value of a column. */
    protected String buildMaxQuery(String field, String catalog, String schema, String table) throws Exception {
        return "SELECT MAX(" + quoteIdentifier(field) + ") AS " + quoteIdentifier(field) + " FROM " + fullName(new TableRef(catalog, schema, table));
    }

    // ---- Types ----

    private java.util.Vector typeSet;

    /** The destination's types (TypeInfo), from its JDBC metadata unless a dialect lists them. */
    protected java.util.Vector createTypeSet() {
        try {
            return getTypeInfo();
        } catch (java.sql.SQLException e) {
            log("Unable to read the type info: " + e.getMessage(), 1);
            return new java.util.Vector();
        }
    }

    protected java.util.Vector getTypeInfo() throws java.sql.SQLException { return getTypeInfo2(); }

    protected java.util.Vector getTypeInfo2() throws java.sql.SQLException {
        java.util.Vector<TypeInfo> v = new java.util.Vector<>();
        if (connection == null) return v;
        try (java.sql.ResultSet rs = connection.getMetaData().getTypeInfo()) {
            while (rs.next()) {
                TypeInfo t = new TypeInfo();
                t.typeName = rs.getString("TYPE_NAME");
                t.sqlType = rs.getInt("DATA_TYPE");
                t.precision = rs.getInt("PRECISION");
                t.createParams = rs.getString("CREATE_PARAMS");
                t.genericName = SqlTypes.nameOf(t.sqlType);
                t.standard = true;
                v.add(t);
            }
        }
        return v;
    }

    private TypeInfo typeOf(int sqlType, String name) {
        if (typeSet == null) typeSet = createTypeSet();
        TypeInfo found = null;
        for (Object o : typeSet) {
            TypeInfo t = (TypeInfo) o;
            if (name != null && !name.isEmpty() ? name.equalsIgnoreCase(t.typeName) : t.getSqlType() == sqlType && (found == null || t.preferred)) found = t;
        }
        return found;
    }

    /**
     * The type CREATE TABLE gives a column of a java.sql.Types type here, from the types the dialect
     * lists with a create format: the first of that type wide enough for size, else the first of
     * that type, else the same for its kind (kindOf); null when the list has none.
     */
    public String getCreateTypeName(int sqlType, int size, int scale) {
        if (typeSet == null) typeSet = createTypeSet();
        for (int type : new int[] {sqlType, kindOf(sqlType)}) {
            TypeInfo found = null;
            for (Object o : typeSet) {
                TypeInfo t = (TypeInfo) o;
                if (t.createFormat == null || t.getSqlType() != type) continue;
                if (t.getPrecision() <= 0 || size <= t.getPrecision()) return t.format(size, scale);
                if (found == null) found = t;
            }
            if (found != null) return found.format(size, scale);
        }
        return null;
    }

    /** The type the dialects list a type under: TINYINT as SMALLINT, BIT as BOOLEAN, long text as VARCHAR, binary as BINARY. */
    private static int kindOf(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.TINYINT: return java.sql.Types.SMALLINT;
            case java.sql.Types.BIT: return java.sql.Types.BOOLEAN;
            case java.sql.Types.LONGVARCHAR: case java.sql.Types.CLOB: return java.sql.Types.VARCHAR;
            case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY: case java.sql.Types.BLOB: return java.sql.Types.BINARY;
            default: return sqlType;
        }
    }

    /** The destination's name of a java.sql.Types type (its preferred entry). */
    protected String getSystemTypeName(int sqlType) {
        TypeInfo t = typeOf(sqlType, null);
        return t != null ? t.typeName : SqlTypes.nameOf(sqlType);
    }

    /** How a type can be searched: "true" unless it is a large object type. */
    protected String getSearchability(int sqlType, String typeName) {
        TypeInfo t = typeOf(sqlType, typeName);
        int type = t != null ? t.getSqlType() : sqlType;
        return String.valueOf(type != java.sql.Types.BLOB && type != java.sql.Types.CLOB && type != java.sql.Types.LONGVARBINARY && type != java.sql.Types.NCLOB);
    }

    /** The description of a type by java.sql.Types code or by name (a code of -99 looks the name up). */
    protected String describeType(int sqlType, String typeName) {
        return getSearchability(sqlType, sqlType == -99 ? typeName : null);
    }

    /** The java.sql.Types type the driver uses for a type the destination reports. */
    protected int mapSqlType(int sqlType) { return mapBooleanType(sqlType); }

    protected int mapBooleanType(int sqlType) { return sqlType; }

    // ---- Values ----

    protected Object convertDate(DateCalculator date, java.util.Calendar zone) {
        return convertDate(date, zone == null ? null : zone.getTimeZone());
    }

    /** A date value as the destination's driver takes it: a Timestamp of the same instant. */
    protected Object convertDate(DateCalculator date, java.util.TimeZone zone) {
        return date == null ? null : date.toTimestamp();
    }

    protected Object readTimestamp(java.sql.ResultSet rs, int index, java.util.TimeZone zone) throws Exception {
        return readTimestamp(rs, index, zone == null ? null : java.util.Calendar.getInstance(zone));
    }

    protected Object readTimestamp(java.sql.ResultSet rs, int index, java.util.Calendar zone) throws Exception {
        return zone == null ? rs.getTimestamp(index + 1) : rs.getTimestamp(index + 1, (java.util.Calendar) zone.clone());
    }

    /** A value to bind for a column of a type (index from 0). */
    protected Object toDatabaseValue(Object value, int index, int sqlType) throws Exception {
        return convertValue(value, index, sqlType);
    }

    protected Object convertValue(Object value, int index, int sqlType) throws Exception {
        return value instanceof DateCalculator ? convertDate((DateCalculator) value, timeZone) : value;
    }

    /** A value read from a column (index from 0). */
    protected Object readValue(java.sql.ResultSet rs, int index, int sqlType) throws Exception {
        return rs.getObject(index + 1);
    }

    /** Binds one parameter (index from 1); a null value is bound as SQL NULL. */
    protected void setParameter(java.sql.PreparedStatement ps, int index, String name, int type, Object value, int mode) throws Exception {
        if (value == null) ps.setNull(index, type);
        else ps.setObject(index, toDatabaseValue(value, index - 1, type));
    }

    // ---- Tables of REPLICATE: copies, merges and new columns ----

    /** Option flag of MergeOptions: columns whose type differs are altered to the source's type. */
    public static final int ALTER_COLUMN_TYPES = 0x20;

    protected void run(String sql) throws Exception {
        execute(new ExecutableStatement(new NameParser(sql, null, StatementType.UNKNOWN), 1), null, 0);
    }

    protected boolean tableExists(TableRef t) throws Exception {
        checkOpen();
        try (java.sql.ResultSet rs = connection.getMetaData().getTables(null, normalizeName(t.getTable()), normalizeName(t.getName()), null)) {
            return rs.next();
        }
    }

    /** Makes the destination table have the cursor's columns: missing ones are added, and with ALTER_COLUMN_TYPES changed types are altered. */
    public ChangeInfo alterColumn(ResultCursor source, TableRef table, MergeOptions options) throws Exception {
        java.util.Map<String, ColumnInfo3> existing = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (ColumnInfo3 c : getColumns(normalizeName(table.getSchema()), normalizeName(table.getTable()), normalizeName(table.getName()))) existing.put(c.getName(), c);
        int changed = 0;
        for (ColumnInfo c : source.getColumns()) {
            ColumnInfo3 old = existing.get(c.getName());
            String type = getSystemTypeName(c.getDataType());
            if (c.getDataType() == java.sql.Types.VARCHAR || c.getDataType() == java.sql.Types.CHAR) type += "(" + Math.max(1, c.getColumnSize()) + ")";
            if (old == null) run("ALTER TABLE " + fullName(table) + " ADD " + quoteIdentifier(c.getName()) + " " + type);
            else if (options != null && options.hasFlag(ALTER_COLUMN_TYPES) && old.getDataType() != c.getDataType())
                run("ALTER TABLE " + fullName(table) + " ALTER COLUMN " + quoteIdentifier(c.getName()) + " " + type);
            else continue;
            changed++;
        }
        return new ChangeInfo(changed, null);
    }

    /** Merges the rows of one table into another. */
    public void mergeTable(TableRef source, TableRef target, MergeOptions options) throws Exception {
        mergeTempTable(source, target, options);
    }

    /**
     * Merges a source table into a target: rows of the target whose key (its primary key) matches a
     * source row are replaced by that row, the others are added.
     */
    public void mergeTempTable(TableRef source, TableRef target, MergeOptions options) throws Exception {
        if (!supportsMerge()) throw new SqlException(getDatabaseType(), "The merge operation is not supported in " + getDatabaseType() + " data base.");
        String cat = normalizeName(target.getSchema()), schema = normalizeName(target.getTable()), name = normalizeName(target.getName());
        StringBuilder cols = new StringBuilder(), on = new StringBuilder();
        for (ColumnInfo3 c : getColumns(cat, schema, name)) cols.append(cols.length() > 0 ? ", " : "").append(quoteIdentifier(c.getName()));
        for (PrimaryKeyInfo k : getPrimaryKeys(cat, schema, name)) {
            String col = quoteIdentifier(k.getColumn());
            on.append(on.length() > 0 ? " AND " : "").append("S.").append(col).append(" = ").append(fullName(target)).append('.').append(col);
        }
        if (cols.length() == 0) throw new SqlException(getDatabaseType(), "The table " + fullName(target) + " has no columns.");
        boolean auto = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            if (on.length() > 0) run("DELETE FROM " + fullName(target) + " WHERE EXISTS (SELECT 1 FROM " + fullName(source) + " S WHERE " + on + ")");
            run("INSERT INTO " + fullName(target) + " (" + cols + ") SELECT " + cols + " FROM " + fullName(source));
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(auto);
        }
    }

    /** Creates a table with the columns of another and none of its rows. */
    public TableRef cloneTable(TableRef source, TableRef target, boolean dropIfExists, MergeOptions options) throws Exception {
        return createTempTable(source, target, dropIfExists, options);
    }

    public TableRef createTempTable(TableRef source, TableRef target, boolean dropIfExists, MergeOptions options) throws Exception {
        if (dropIfExists && tableExists(target)) run("DROP TABLE " + fullName(target));
        run("CREATE TABLE " + fullName(target) + " AS SELECT * FROM " + fullName(source) + " WHERE 1 = 0");
        return target;
    }

    public String quoteName(String name) { return quoteIdentifier(name); }

    /** A date value as text in a SimpleDateFormat pattern, in the connection's time zone. */
    protected Object convertDate(DateCalculator date, String pattern) {
        if (date == null) return null;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(DriverUtils.isNullOrEmpty(pattern) ? dateFormat : pattern);
        f.setTimeZone(timeZone);
        return f.format(date.toDate());
    }

    /** The columns of a result; the statement it came from names their tables. */
    protected java.util.List<ColumnInfo> getColumnsFromResultSet(java.sql.ResultSet rs, SqlNode node) throws Exception {
        return readResultColumns(rs, node instanceof SelectStatement ? (SelectStatement) node : null);
    }

    protected java.util.List<ColumnInfo> readResultColumns(java.sql.ResultSet rs, SelectStatement statement) throws Exception {
        ColumnInfo[] cols = new RealResultSet(null, rs, -1, this).getRowData();
        java.util.List<ColumnInfo> list = new java.util.ArrayList<>();
        for (int i = 0; i < cols.length; i++) {
            TableRef t = statement != null && statement.getColumns().size() == cols.length ? getColumnTable(statement, i) : null;
            list.add(t == null ? cols[i] : ColumnInfo.create(i, t.getName(), t.getAlias(), cols[i].getName(), cols[i].getName(), cols[i]));
        }
        return list;
    }

    /** The table a column of a statement reads (position from 0): its own, else the statement's. */
    protected TableRef getColumnTable(SelectStatement statement, int index) {
        PropertyPath t = index < statement.getColumns().size() ? statement.getColumns().get(index).getTable() : null;
        if (t == null) t = statement.getParent();
        return t == null ? null : TableRef.of(t);
    }

    private boolean initialized;
    /** The quoting, parameter and identifier-case rules of the destination, read at connect. */
    protected ParamContext paramContext;
    /** Rows one INSERT statement writes; 0 leaves it to the writer. */
    protected int limit;

    /** Reads the settings a dialect needs; runs once, before the first connect. */
    public void initialize() throws Exception { applyConfig(true); }

    /** Applies the dialect's settings (e.g. name length limits) from the connection properties. */
    protected void applyConfig(boolean force) throws Exception { }

    /** The id that the connection's log lines carry. */
    public String getLogId() {
        return properties instanceof Config ? ((Config) properties).getLogId() : String.valueOf(connectionId);
    }

    /** The name of the destination database, for messages. */
    protected String getDatabaseName() { return getDatabaseType(); }

    protected void logMessage(String message, int level) { log(message, level); }

    protected void logMessage(int level, String pattern, String[] args) { logFormatted(level, pattern, args); }

    protected void logWithPrefix(int level, String prefix, String message, Exception error) { report(level, prefix, message, error); }

    /** A name cut to at most max characters (max below 1 keeps it whole). */
    protected static String shortenName(String name, int max) {
        return name == null || max < 1 || name.length() <= max ? name : name.substring(0, max);
    }

    /** The table with its name cut to at most max characters. */
    protected static TableRef shortenTableRef(TableRef table, int max) {
        String name = table.getName();
        if (name == null || max < 1 || name.length() <= max) return table;
        return new TableRef(table.getSchema(), table.getTable(), shortenName(name, max), table.getAlias());
    }

    /** The same rules as paramContext, under the name some dialects read them by. */
    protected ParamContext metaDataConfig;
    /** The longest table name the destination takes; 0 for no limit. */
    protected int maxTableNameLength;

    // ---- ConnectionWrapper: statements prepared on the JDBC connection, values bound as parameters ----

    /** Prepares the command on the destination; the caller closes the handle. */
    public PreparedHandle prepare(Command command) throws Exception {
        connect(false);
        log("Preparing statement: " + command.getQuery().getSql(), 4);
        return PreparedHandle.prepare(connection, command);
    }

    /** Runs a statement this executor prepared; params: the values bound in order, or null. */
    public PreparedHandle.Cursor execute(DataStatement statement, Object params, int flags) throws Exception {
        if (!(statement instanceof PreparedHandle)) throw new SqlException(getDatabaseType(), "The statement was not prepared on this connection.");
        return ((PreparedHandle) statement).execute(params);
    }

    /** The table's name quoted and qualified as the destination writes it. */
    public String quoteTable(PropertyPath table) { return fullName(TableRef.of(table)); }

    protected String truncateName(String name, int max) { return shortenName(name, max); }

    protected TableRef normalizeTable(TableRef table, int max) { return resolveTable(table, max); }

    protected void logDetail(int level, String prefix, String message, Exception error) { report(level, prefix, message, error); }

    /** The primary key columns of a table, in key order. */
    protected java.util.List<String> getKeyColumns(String catalog, String schema, String table) throws Exception {
        PrimaryKeyInfo[] keys = getPrimaryKeys(catalog, schema, table);
        java.util.Arrays.sort(keys, java.util.Comparator.comparingInt(PrimaryKeyInfo::getKeySeq));
        java.util.List<String> list = new java.util.ArrayList<>();
        for (PrimaryKeyInfo k : keys) list.add(k.getColumn());
        return list;
    }

    protected String getNativeTypeName(int sqlType, String typeName) { return getSearchability(sqlType, typeName); }

    protected String getTypeName(int sqlType) { return getSystemTypeName(sqlType); }

    /** A short id of a table (hex), the same for the same names, for naming tables made next to it. */
    protected String getTableId(String catalog, String schema, String table) {
        return Integer.toHexString((catalog + "." + schema + "." + table).hashCode());
    }

    protected String buildTableSuffix(String catalog, String schema, String table) { return getTableId(catalog, schema, table); }

    /** Fails unless the URL starts with one of the prefixes (ignoring case). */
    protected void checkUrlPrefix(String url, String[] prefixes) throws SqlException {
        if (url != null && prefixes != null) {
            for (String p : prefixes) if (url.regionMatches(true, 0, p, 0, p.length())) return;
        }
        throw new SqlException(getDatabaseType(), "The URL " + url + " is not a " + getDatabaseType() + " URL.");
    }

    /** The server's version from the driver's metadata. */
    protected ServerVersion getServerVersion() throws Exception {
        checkOpen();
        java.sql.DatabaseMetaData md = connection.getMetaData();
        return new ServerVersion(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion(), md.getDatabaseProductVersion());
    }

    // ---- Capabilities, logging and metadata names of the sys_-table destinations (AbstractMetaData) ----

    /** What the destination reported in SYS_SQLINFO; defaults until read. */
    protected SqlCapabilities capabilities;
    /** Log flags: 16 logs at level 1, 8 at level 2. */
    protected int logFlags;

    protected SqlCapabilities getCapabilities() {
        if (capabilities == null) capabilities = new SqlCapabilities();
        return capabilities;
    }

    /** Whether the destination listed SQL capability n in its sql_cap setting. */
    protected boolean hasSqlCapability(int n) {
        String[] caps = getCapabilities().sqlCapabilities;
        if (caps != null) for (String c : caps) if (c != null && c.trim().equals(String.valueOf(n))) return true;
        return false;
    }

    protected boolean hasLogFlag(int flag) { return (logFlags & flag) != 0; }

    protected void logFormat(int level, String pattern, String[] args) { logFormatted(level, pattern, args); }

    protected void logPrefixed(int level, String prefix, String pattern, String[] args) {
        report(level, prefix, DriverUtils.format(pattern, (Object[]) args), null);
    }

    protected void trace(String message, int level) { log(message, level); }

    protected void traceFormat(int level, String pattern, String[] args) { logFormatted(level, pattern, args); }

    protected int mapDataType(int sqlType) { return mapSqlType(sqlType); }

    /** The table the column at index of a select comes from, or null. */
    protected TableRef findTable(SqlNode node, int index) {
        return node instanceof SelectStatement ? getColumnTable((SelectStatement) node, index) : null;
    }

    protected Table[] mergeTables(Table[] first, Table[] second) {
        Table[] all = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /** The type table of a "Name=value;" line: type name to its value. */
    protected java.util.Hashtable parseTypeTable(String line) {
        return ReplicationLogger.parseProperties(line);
    }

    protected ColumnInfo3[] queryColumns(String catalog, String schema, String table) throws Exception {
        ColumnInfo[] cols = loadColumns(catalog, schema, table);
        return java.util.Arrays.copyOf(cols, cols.length, ColumnInfo3[].class);
    }

    protected PrimaryKeyInfo[] queryPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return getPrimaryKeys3(catalog, schema, table);
    }

    protected ForeignKeyInfo[] queryForeignKeys(String catalog, String schema, String table, int type) throws Exception {
        return getForeignKeys3(catalog, schema, table, type);
    }
}
