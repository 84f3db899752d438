package ValvoTo;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base of the databases REPLICATE and the cache write to (Derby, MariaDB, PostgreSQL, MySQL, ...):
 * a SqlExecutor that also writes data sets into tables (BulkTransfer). The dialects name the same
 * steps differently; each name calls the next one down, so a dialect overriding any of them is
 * used by all (e.g. getDriver -> resolveDriver -> loadDriver).
 */
public abstract class ReplicatedAccess extends SqlExecutor implements BulkTransfer {

    /** What the dialect offers (getFeatures). */
    protected DialectFeatures features;
    /** The provider settings (createProperties). */
    protected DriverSettings settings = new DriverSettings();
    /** The provider configuration (createConfig). */
    protected ConnectionConfig config;
    /** The loader of the destination's driver, when one was given instead of being looked up. */
    protected DriverLoader driverLoader;
    /** The zone date values are written and read in. */
    protected java.util.Calendar calendar = java.util.Calendar.getInstance();
    /** Whether dates and timestamps are converted to the calendar's zone. */
    protected boolean convertDates, convertTimestamps;
    /** Renames the parsed statement's names before its SQL is built; none by default. */
    protected NameMapper mapper;
    /** Writes the destination's SQL. */
    protected final SqlWriter sqlBuilder = new SqlWriter();
    protected final SqlWriter dialect = sqlBuilder;
    /** How the destination stores identifiers. */
    protected final Database db = new Database();
    /** The context the bulk writers log to. */
    protected ExecutionContext context;
    protected int batchSize = 1000;

    protected ReplicatedAccess(ConnectionProperties4 properties) {
        super(properties);
    }

    // ---- Settings ----

    public DialectFeatures getFeatures() {
        if (features == null) features = new DialectFeatures();
        return features;
    }

    public DriverSettings createProperties() {
        if (settings == null) settings = new DriverSettings();
        return settings;
    }

    public ConnectionConfig createConfig() {
        if (config == null) config = new ConnectionConfig();
        return config;
    }

    public void setContext(ExecutionContext context) {
        this.context = context;
        createProperties().executionContext = context;
    }

    protected String getProductName() { return getName(); }

    protected String getName() { return getProviderName(); }

    protected String getProviderName() { return getClass().getSimpleName(); }

    @Override
    protected String getDialectName() { return getProductName(); }

    protected boolean supportsMerge() { return getFeatures().supportsMerge; }

    // ---- Connecting ----

    @Override
    protected DriverLoader createConnection(String url, String connectionString, HashMap<String, String> props) throws Exception {
        return getDriver(url, connectionString, props);
    }

    protected DriverLoader getDriver(String url, String connectionString, HashMap<String, String> props) throws Exception {
        return resolveDriver(url, connectionString, props);
    }

    protected DriverLoader resolveDriver(String url, String connectionString, HashMap<String, String> props) throws Exception {
        return driverLoader != null ? driverLoader : loadDriver(url, connectionString, props);
    }

    @Override
    protected void onConnect(boolean open) throws Exception {
        initConnection(open);
    }

    /** Runs after the connection opened: reads the settings the dialect needs. */
    protected void initConnection(boolean reconnect) throws Exception {
        initSettings(reconnect);
    }

    protected void initSettings(boolean reset) throws Exception {
        convertDates = convertTimestamps = OsUtils.toBoolean(getProperty("convertdatetimetogmt"), false);
        if (convertDates) calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
    }

    public void connect() throws Exception { connect(false); }

    protected void checkConnection() throws Exception { connect(false); }

    @Override
    protected QueryInterceptor createInterceptor() { return createHelper(); }

    protected QueryInterceptor createHelper() { return createQueryTransformer(); }

    protected QueryInterceptor createQueryTransformer() { return createDialect(); }

    @Override
    protected ParamContext buildParamContext() throws Exception { return createParamContext(); }

    protected ParamContext createParamContext() throws Exception { return super.buildParamContext(); }

    protected Exception createError(String message) {
        return new SqlException(getProductName(), message);
    }

    // ---- Logging ----

    private static final String PREFIX_TAIL = "|Q-Id]\t[SQL |Cache ] ";

    public String getQueryId() { return String.valueOf(getConnectionId()); }

    public String getLogId() { return getQueryId(); }

    public String getPrefix() { return getQueryId(); }

    protected void log(int level, String prefix, String message, Exception error) { report(level, prefix, message, error); }

    protected void logMessage(int level, String prefix, String message, Exception error) { report(level, prefix, message, error); }

    protected void logMessage(int level, String pattern, String[] args) { logFormatted(level, pattern, args); }

    // ---- Names ----

    /** A name as the destination stores it: its quotes removed, upper or lower case when unquoted names are stored so. */
    protected String quote(String name) {
        String bare = normalizeName(name);
        if (bare == null || !bare.equals(name)) return bare;
        return db.isCaseNormalized() ? OsUtils.normalizeCase(bare) : bare;
    }

    /** The destination's quoted, qualified name of a table. */
    protected String quote(PropertyPath table) { return fullName(TableRef.of(table)); }

    /** The quoted, qualified name, its unquoted parts in the case the destination stores them (Derby: upper). */
    @Override
    protected String fullName(TableRef table) {
        return super.fullName(new TableRef(table.getSchema(), quote(table.getTable()), quote(table.getName())));
    }

    protected String quoteIdentifier(PropertyPath table) { return quote(table); }

    protected String quoteTable(TableRef table) { return quote(table); }

    protected String qualifiedName(TableRef table) { return quote(table); }

    protected String quoteColumn(String name) { return quoteIdentifier(normalizeName(name)); }

    /** The destination's quoting, read from its JDBC metadata once connected. */
    @Override
    public String quoteIdentifier(String name) {
        if (name == null) return null;
        ParamContext pc = paramContext;
        return pc == null ? super.quoteIdentifier(normalizeName(name)) : pc.quote(normalizeName(name));
    }

    @Override
    protected String normalizeName(String name) {
        if (name == null || name.length() < 2 || paramContext == null) return super.normalizeName(name);
        String format = paramContext.getQuoteFormat();
        int at = format.indexOf("%s");
        String open = format.substring(0, at), close = format.substring(at + 2);
        if (!open.isEmpty() && name.startsWith(open) && name.endsWith(close) && name.length() >= open.length() + close.length())
            return name.substring(open.length(), name.length() - close.length()).replace(close + close, close);
        return super.normalizeName(name);
    }

    // ---- Metadata ----

    public CatalogInfo[] getCatalogs5() throws Exception { return getCatalogs4(); }

    public CatalogInfo[] getCatalogs4() throws Exception { return getCatalogs3(); }

    public SchemaInfo[] getSchemas5(String catalog) throws Exception { return getSchemas4(catalog); }

    public SchemaInfo[] getSchemas4(String catalog) throws Exception { return getSchemas3(catalog); }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception { return getCatalogs5(); }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception { return getSchemas5(catalog); }

    protected String getCatalogName(ResultCursor rs) throws Exception { return readCatalogName(rs); }

    protected String readCatalogName(ResultCursor rs) throws Exception { return resolveCatalog(rs); }

    protected String resolveCatalog(ResultCursor rs) throws Exception {
        String c = rs.getString("TABLE_CAT", null);
        return c != null ? c : rs.getString("TABLE_CATALOG", null);
    }

    protected String resolveSchema(ResultCursor rs) throws Exception { return rs.getString("TABLE_SCHEM", null); }

    protected String resolveTable(ResultCursor rs) throws Exception { return rs.getString("TABLE_NAME", null); }

    @Override
    protected String getCatalogName(QueryResult rs) throws Exception { return getCatalogName((ResultCursor) rs); }

    protected CatalogInfo[] readCatalogs(ResultCursor rs) throws Exception {
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        try {
            while (rs.next()) names.add(getCatalogName(rs));
        } finally {
            rs.close();
        }
        List<CatalogInfo> list = new ArrayList<>();
        for (String n : names) list.add(new CatalogInfo(n, null));
        return list.toArray(new CatalogInfo[0]);
    }

    protected CatalogInfo[] buildCatalogs(ResultCursor rs) throws Exception { return readCatalogs(rs); }

    /** The schemas of a metadata result, which it closes; a row without a catalog gets the one given. */
    protected SchemaInfo[] readSchemas(ResultCursor rs, String catalog) throws Exception {
        List<SchemaInfo> list = new ArrayList<>();
        try {
            while (rs.next()) {
                String cat = getCatalogName(rs);
                list.add(new SchemaInfo(cat != null ? cat : catalog, resolveSchema(rs), null));
            }
        } finally {
            rs.close();
        }
        return list.toArray(new SchemaInfo[0]);
    }

    protected SchemaInfo[] buildSchemas(ResultCursor rs, String catalog) throws Exception { return readSchemas(rs, catalog); }

    protected SchemaInfo[] toSchemas(ResultCursor rs, String catalog) throws Exception { return readSchemas(rs, catalog); }

    public ColumnInfo4[] getColumnInfos(String catalog, String schema, String table) throws Exception {
        ColumnInfo3[] cols = getColumns(catalog, schema, table);
        ColumnInfo4[] out = new ColumnInfo4[cols.length];
        for (int i = 0; i < cols.length; i++) out[i] = new ColumnInfo4(cols[i]);
        return out;
    }

    public ColumnMeta2[] getColumnMetas(String catalog, String schema, String table) throws Exception {
        checkConnection();
        List<ColumnMeta2> list = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, table, null)) {
            while (rs.next()) {
                String t = rs.getString("TABLE_NAME"), n = rs.getString("COLUMN_NAME");
                list.add(new ColumnMeta2(rs.getInt("ORDINAL_POSITION"), t + "." + n, rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), t, n,
                        java.sql.DatabaseMetaData.procedureColumnUnknown, mapSqlType(rs.getInt("DATA_TYPE")), rs.getInt("COLUMN_SIZE"),
                        rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != java.sql.DatabaseMetaData.columnNoNulls,
                        false, rs.getString("TYPE_NAME"), rs.getString("REMARKS"), null));
            }
        }
        return list.toArray(new ColumnMeta2[0]);
    }

    @Override
    protected ColumnInfo3 readColumn(QueryResult rs, List<String> keys, String catalog, String schema, String table) throws Exception {
        return readColumn((ResultCursor) rs, keys, catalog, schema, table);
    }

    protected ColumnInfo3 readColumn(ResultCursor rs, List<String> keys, String catalog, String schema, String table) throws Exception {
        return getColumnInfo(rs, keys, catalog, schema, table);
    }

    protected ColumnInfo3 getColumnInfo(ResultCursor rs, List<String> keys, String catalog, String schema, String table) throws Exception {
        return rs instanceof QueryResult ? super.readColumn((QueryResult) rs, keys, catalog, schema, table)
                : getColumnInfo(rs, catalog, schema, table, null);
    }

    /** A column of a JDBC getColumns row; keys lists the key columns separated by commas, or is null to read them. */
    protected ColumnInfo3 getColumnInfo(ResultCursor rs, String catalog, String schema, String table, String keys) throws Exception {
        String name = rs.getString("COLUMN_NAME");
        int type = mapSqlType(rs.getInt("DATA_TYPE", java.sql.Types.VARCHAR));
        int size = rs.getInt("COLUMN_SIZE", 0);
        // with no key list given (PostgreSQL's reader passes none) the table's primary key is read
        boolean key = keys != null ? java.util.Arrays.asList(keys.split(",")).contains(name) : getKeyColumns(catalog, schema, table).contains(name);
        List<String> attributes = new ArrayList<>();
        attributes.add("SystemDataType");
        attributes.add(getTypeName(type));
        return new ColumnInfo3(rs.getInt("ORDINAL_POSITION", 0), rs.getString("TABLE_CAT", catalog), rs.getString("TABLE_SCHEM", schema),
                rs.getString("TABLE_NAME", table), name, type, 0, size, size, rs.getInt("DECIMAL_DIGITS", 0), false, true, false,
                rs.getInt("NULLABLE", 1) != java.sql.DatabaseMetaData.columnNoNulls, false, key,
                OsUtils.toBoolean(rs.getString("IS_AUTOINCREMENT", null), false), rs.getString("REMARKS", null), null, attributes);
    }

    protected String getTypeName(int sqlType) { return getSystemTypeName(sqlType); }

    protected String getNativeType(int sqlType, String typeName) { return describeType(sqlType, typeName); }

    @Override
    protected int mapSqlType(int sqlType) { return mapDataType(sqlType); }

    protected int mapDataType(int sqlType) { return mapType(sqlType); }

    protected int mapType(int sqlType) { return super.mapSqlType(sqlType); }

    /** The type a column of the given type is written as; the same type unless the dialect stores it otherwise. */
    protected int mapColumnType(int sqlType) { return sqlType; }

    @Override
    protected Vector getTypeInfo() throws java.sql.SQLException { return getColumnTypes(); }

    protected Vector getColumnTypes() throws java.sql.SQLException { return getDataTypes(); }

    protected Vector getDataTypes() throws java.sql.SQLException { return getTypeInfo2(); }

    @Override
    protected Hashtable parseUrl(String url) throws Exception { return parseProperties(url); }

    protected Hashtable parseProperties(String url) throws Exception { return parseParams(url); }

    protected Hashtable parseParams(String url) throws Exception { return super.parseUrl(url); }

    protected String readDatabaseName(ResultCursor rs) throws Exception { return getCatalogName(rs); }

    protected String readProductVersion(ResultCursor rs) throws Exception { return rs.getString("PRODUCT_VERSION", null); }

    // ---- Values ----

    protected Object convertDate(DateCalculator date, boolean toCalendarZone) {
        return toCalendarZone ? convertDate(date, calendar) : convertDate(date, dateContext);
    }

    /** A timestamp read in the calendar's zone, as the same wall-clock time in this JVM's zone. */
    protected Timestamp convertTimestamp(Timestamp value) {
        long ms = value.getTime();
        int offset = calendar.getTimeZone().getOffset(ms) - java.util.TimeZone.getDefault().getOffset(ms);
        Timestamp t = new Timestamp(ms + offset);
        t.setNanos(value.getNanos());
        return t;
    }

    protected Object getResultValue(ResultSet rs, int index, int type) throws Exception { return super.readValue(rs, index, type); }

    @Override
    protected Object readValue(ResultSet rs, int index, int type) throws Exception { return getResultValue(rs, index, type); }

    // ---- Statements ----

    /** Runs a query with its values bound as parameters. */
    public QueryResult executeQuery(String sql, ItemList params) throws Exception {
        return super.executeQuery(sql, params);
    }

    public int executeStatement(Command command, NodeList<? extends NamedParam> params, int kind) throws Exception {
        return execute(command, params, kind);
    }

    public int executeCommand(Command command, NodeList<? extends NamedParam> params, int kind) throws Exception {
        return execute(command, params, kind);
    }

    /** The destination's SQL text of a statement, after the interceptor's rewrites. */
    public String buildSql(SqlNode node) throws Exception {
        if (statementPreprocessor != null) statementPreprocessor.intercept(node);
        NameParser q = new NameParser(node);
        if (mapper != null) mapper.map(q);
        return sqlBuilder.build(q);
    }

    // ---- Writing tables ----

    /** Writes a data set into a table (BulkTransfer). */
    @Override
    public ChangeInfo execute(DataSet input, TableRef table, AlterOptions options) throws Exception {
        return alterTable(input, table, options);
    }

    public ChangeInfo alterTable(DataSet ds, PropertyPath table, AlterOptions options) throws Exception {
        return prepareAlterColumnOptions(ds, table, options);
    }

    public ChangeInfo prepareAlterColumnOptions(DataSet ds, PropertyPath table, AlterOptions options) throws Exception {
        return alterColumn(ds, TableRef.of(table), options);
    }

    public ChangeInfo alterColumn(DataSet ds, TableRef table, AlterOptions options) throws Exception {
        return adjustOptions(ds, table, options);
    }

    /** The options a dialect can honour, before the rows are written (the dialects clear what they cannot do). */
    public ChangeInfo adjustOptions(DataSet ds, TableRef table, AlterOptions options) throws Exception {
        return prepareTransfer(ds, table, options);
    }

    /** Writes the rows through the bulk writer, which makes the table match the data set's columns first. */
    public ChangeInfo prepareTransfer(DataSet ds, TableRef table, MergeOptions options) throws Exception {
        return createBulkTransfer().execute(ds, table, AlterOptions.of(options));
    }

    protected BulkTransfer createBulkTransfer() {
        return createColumnMapper();
    }

    protected BulkTransfer createColumnMapper() {
        return new CacheTableWriter(this, context, batchSize);
    }

    public void merge(PropertyPath source, PropertyPath target, AlterOptions options) throws Exception {
        mergeTable(TableRef.of(source), TableRef.of(target), options);
    }

    /** Merges the rows of source into target. */
    public void mergeTable(TableRef source, TableRef target, AlterOptions options) throws Exception {
        mergeTable((PropertyPath) source, (PropertyPath) target, options);
    }

    public void mergeTable(PropertyPath source, PropertyPath target, AlterOptions options) throws Exception {
        mergeInto(TableRef.of(source), TableRef.of(target), options);
    }

    public void mergeInto(TableRef source, TableRef target, MergeOptions options) throws Exception {
        mergeTempTable(source, target, AlterOptions.of(options));
    }

    public PropertyPath createTableLike(PropertyPath source, PropertyPath target, boolean dropExisting, AlterOptions options) throws Exception {
        return createTempTable(TableRef.of(source), TableRef.of(target), dropExisting, options);
    }

    /** Derby's override of createTableLike (CREATE TABLE ... WITH NO DATA) is reached from here. */
    public PropertyPath createTempTable(PropertyPath source, PropertyPath target, boolean dropExisting, AlterOptions options) throws Exception {
        return createTableLike(source, target, dropExisting, options);
    }

    public TableRef createTempTable(TableRef source, TableRef target, boolean dropExisting, AlterOptions options) throws Exception {
        return createTempTable(source, target, dropExisting, (MergeOptions) options);
    }

    @Override
    public TableRef cloneTable(TableRef source, TableRef target, boolean dropIfExists, MergeOptions options) throws Exception {
        return createTempTable(source, target, dropIfExists, AlterOptions.of(options));
    }

    /** The target's columns and keys are looked up under the names the destination stores. */
    public void mergeTempTable(TableRef source, TableRef target, AlterOptions options) throws Exception {
        super.mergeTempTable(source, new TableRef(target.getSchema(), quote(target.getTable()), quote(target.getName())), options);
    }

    @Override
    public void mergeTempTable(TableRef source, TableRef target, MergeOptions options) throws Exception {
        mergeTempTable(source, target, AlterOptions.of(options));
    }

    @Override
    public void mergeTable(TableRef source, TableRef target, MergeOptions options) throws Exception {
        mergeTable(source, target, AlterOptions.of(options));
    }

    /** The keyword a temporary table is created with ("TEMPORARY"), or "" when the destination has none. */
    public String getTempTableKeyword(boolean global) throws Exception { return getTempKeyword(global); }

    public String getTempKeyword(boolean global) throws Exception { return global ? "GLOBAL TEMPORARY" : "TEMPORARY"; }

    /** CREATE [temporary] TABLE table AS (subQuery), then its primary key (columns separated by commas); temporary when locked. */
    public void createTempTableAs(TableRef table, String subQuery, String primaryKeys, boolean locked) throws Exception {
        String name = fullName(table);
        execute("CREATE " + (locked ? getTempKeyword(true) + " " : "") + "TABLE " + name + " AS (" + subQuery + ")");
        if (!DriverUtils.isNullOrEmpty(primaryKeys)) execute("ALTER TABLE " + name + " ADD PRIMARY KEY (" + primaryKeys + ")");
    }

    /** UPDATE of a table's key-matched rows from a subquery, with the joined form most databases take. */
    public String buildUpdateJoinSql(PropertyPath table, String target, String subQuery, ArrayList<String> keys) throws Exception {
        StringBuilder on = new StringBuilder();
        for (String k : keys) on.append(on.length() > 0 ? " AND " : "").append(target).append('.').append(quoteColumn(k)).append(" = S.").append(quoteColumn(k));
        return "UPDATE " + quote(table) + " AS " + target + " SET " + subQuery + " WHERE " + on;
    }

    public void lockTables(List<TableRef> tables, int lockType) throws Exception {
        connection.setAutoCommit(false);
    }

    public void unlockTables() throws Exception {
        commit();
    }

    public void commit() throws Exception {
        if (connection != null && !connection.getAutoCommit()) {
            connection.commit();
            connection.setAutoCommit(true);
        }
    }

    /** The query that reads the last generated key of a table as the given alias. */
    protected String lastInsertIdQuery(String alias, String catalog, String schema, String table) throws Exception {
        return getLastInsertIdQuery(alias, catalog, schema, table);
    }

    protected String getLastInsertIdQuery(String alias, String catalog, String schema, String table) throws Exception {
        throw new UnsupportedFeatureException("Reading the last generated key is not supported in " + getProductName() + " data base.");
    }

    // ---- Further names the dialects use ----

    /** The provider's connection settings (MySqlDataContext keeps them as its properties). */
    protected ConnectionSettings connectionSettings;
    /** The destination's longest table name; longer names are cut (0: no limit). */
    protected int maxTableNameLength;
    /** Metadata flags: 0x2 reads the foreign key each column refers to. */
    protected int flags;
    /** Whether metadata names are passed on quoted. */
    protected final NameQuoting command = new NameQuoting();

    public ConnectionSettings getProperties() {
        if (connectionSettings == null) connectionSettings = new ConnectionSettings();
        return connectionSettings;
    }

    public int getFlags() { return flags; }

    public void setFlags(int flags) { this.flags = flags; }

    /** The name cut to maxLength characters when it is longer (maxLength above 0). */
    protected String quoteName(String name, int maxLength) {
        return name == null || maxLength <= 0 || name.length() <= maxLength ? name : name.substring(0, maxLength);
    }

    @Override
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception { return getColumns5(catalog, schema, table); }

    public ColumnInfo3[] getColumns5(String catalog, String schema, String table) throws Exception { return getColumnsFor(catalog, schema, table); }

    protected ColumnInfo3[] getColumnsFor(String catalog, String schema, String table) throws Exception {
        return super.getColumns(normalizeName(catalog), normalizeName(schema), normalizeName(table));
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception { return getPrimaryKeys4(catalog, schema, table); }

    public PrimaryKeyInfo[] getPrimaryKeys4(String catalog, String schema, String table) throws Exception { return getPrimaryKeysFor(catalog, schema, table); }

    protected PrimaryKeyInfo[] getPrimaryKeysFor(String catalog, String schema, String table) throws Exception { return buildPrimaryKeys(catalog, schema, table); }

    protected PrimaryKeyInfo[] buildPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return super.getPrimaryKeys(normalizeName(catalog), normalizeName(schema), normalizeName(table));
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int type) throws Exception { return getForeignKeys4(catalog, schema, table, type); }

    public ForeignKeyInfo[] getForeignKeys4(String catalog, String schema, String table, int type) throws Exception { return getForeignKeysFor(catalog, schema, table, type); }

    protected ForeignKeyInfo[] getForeignKeysFor(String catalog, String schema, String table, int type) throws Exception { return buildForeignKeys(catalog, schema, table, type); }

    protected ForeignKeyInfo[] buildForeignKeys(String catalog, String schema, String table, int type) throws Exception {
        return super.getForeignKeys(normalizeName(catalog), normalizeName(schema), normalizeName(table), type);
    }

    /** The key columns of each table of a catalog's tables named name: table name to its key column names. */
    protected Hashtable getTableKeys(String name) throws Exception { return buildTableKeys(name); }

    protected Hashtable buildTableKeys(String name) throws Exception {
        Hashtable<String, List<String>> keys = new Hashtable<>();
        for (PrimaryKeyInfo k : getPrimaryKeys(null, null, name))
            keys.computeIfAbsent(k.getTable(), t -> new ArrayList<>()).add(k.getColumn());
        return keys;
    }

    /** Runs a query with the values bound as parameters, in order. */
    protected ResultCursor runQuery(String sql, Object[] values) throws Exception {
        connect(false);
        log("Executing query: " + sql, 4);
        java.sql.PreparedStatement ps = connection.prepareStatement(sql);
        try {
            if (values != null) for (int i = 0; i < values.length; i++) setParameter(ps, i + 1, null, java.sql.Types.OTHER, values[i], 0);
            ResultSet rs = ps.executeQuery();
            ps.closeOnCompletion();
            return new QueryResult(rs);
        } catch (Exception e) {
            ps.close();
            throw e;
        }
    }

    protected ProcedureInfo[] toProcedures(ResultCursor rs, String catalog, String schema, String procedure) throws Exception {
        List<ProcedureInfo> list = new ArrayList<>();
        try {
            while (rs.next()) {
                String name = rs.getString("PROCEDURE_NAME");
                if (procedure != null && !likeMatches(name, procedure)) continue;
                list.add(new ProcedureInfo(catalog, rs.getString("PROCEDURE_SCHEM", schema), name, "PROCEDURE", null, rs.getString("REMARKS", null)));
            }
        } finally {
            rs.close();
        }
        return list.toArray(new ProcedureInfo[0]);
    }

    protected ProcedureColumnInfo[] toProcedureColumns(ResultCursor rs, String catalog, String schema, String procedure) throws Exception {
        List<ProcedureColumnInfo> list = new ArrayList<>();
        try {
            while (rs.next()) {
                String proc = rs.getString("PROCEDURE_NAME", procedure), schem = rs.getString("PROCEDURE_SCHEM", schema);
                list.add(new ProcedureColumnInfo(rs.getInt("ORDINAL_POSITION", 0), schem == null ? proc : schem + "." + proc, catalog, schem, proc,
                        rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_TYPE", 0), mapSqlType(rs.getInt("DATA_TYPE", java.sql.Types.VARCHAR)),
                        rs.getInt("LENGTH", 0), rs.getInt("PRECISION", 0), rs.getInt("SCALE", 0),
                        rs.getInt("NULLABLE", 1) != java.sql.DatabaseMetaData.procedureNoNulls, false, rs.getString("TYPE_NAME", null),
                        rs.getString("REMARKS", null), null));
            }
        } finally {
            rs.close();
        }
        return list.toArray(new ProcedureColumnInfo[0]);
    }

    /** The JDBC call text of a procedure: "{? = CALL p(?,?)}" with a marker per parameter. */
    protected String buildProcedureCall(String procedure, ItemList params) {
        StringBuilder marks = new StringBuilder();
        if (params != null) for (int i = 0; i < params.size(); i++) marks.append(i > 0 ? "," : "").append('?');
        return "{CALL " + procedure + (marks.length() > 0 ? "(" + marks + ")" : "") + "}";
    }

    protected void bindProcedureParam(java.sql.PreparedStatement ps, ParamInfo param, ColumnMeta2 column, int index) throws Exception {
        setParameter(ps, index, param.getName(), column == null ? java.sql.Types.OTHER : column.getDataType(), param.getValue(), 0);
    }

    protected void bindParameter(java.sql.PreparedStatement ps, int index, String name, int type, Object value, int mode) throws Exception {
        super.setParameter(ps, index, name, type, value, mode);
    }

    @Override
    protected void setParameter(java.sql.PreparedStatement ps, int index, String name, int type, Object value, int mode) throws Exception {
        bindParameter(ps, index, name, type, value, mode);
    }

    /** Sets the query timeout (seconds) of a statement before it runs. */
    protected void configureStatement(java.sql.Statement statement, int timeout) throws Exception {
        if (timeout > 0) statement.setQueryTimeout(timeout);
    }

    protected Hashtable parseTypes(String url) throws Exception { return super.parseUrl(url); }

    protected Object convert(DateCalculator date) { return convertDate(date, dateContext); }

    protected Object convert(DateCalculator date, java.util.Calendar zone) { return convertDate(date, zone); }

    protected Object readValue(ResultSet rs, int index, java.util.Calendar zone) throws Exception { return readTimestamp(rs, index, zone); }

    @Override
    protected List<ColumnInfo> readResultColumns(ResultSet rs, SelectStatement statement) throws Exception { return buildColumnInfos(rs, statement); }

    protected List<ColumnInfo> buildColumnInfos(ResultSet rs, SelectStatement statement) throws Exception { return buildResultColumns(rs, statement); }

    protected List<ColumnInfo> buildResultColumns(ResultSet rs, SqlNode statement) throws Exception {
        return super.readResultColumns(rs, statement instanceof SelectStatement ? (SelectStatement) statement : null);
    }

    protected TableRef getRef(SelectStatement statement, int index) { return getColumnTable(statement, index); }

    protected TableRef getTableRefAt(SqlNode statement, int index) {
        return statement instanceof SelectStatement ? getColumnTable((SelectStatement) statement, index) : null;
    }

    protected String getDataTypeName(int sqlType) { return getTypeName(sqlType); }

    /** The helper that reads a destination's change feed and schema; the dialects that have one override this. */
    public SchemaHelper getReplicationHelper() { return getMetadataHelper(); }

    public SchemaHelper getMetadataHelper() { return getSqlHelper(); }

    public SchemaHelper getSqlHelper() { return getSchemaHelper(); }

    public SchemaHelper getSchemaHelper() { return new DefaultSchemaHelper(this); }

    /** A column's foreign key: the table and column it refers to. */
    public static class ForeignKeyColumn {
        public final String columnName, catalogName, schemaName, tableName, referencedColumn;

        public ForeignKeyColumn(String columnName, String catalogName, String schemaName, String tableName, String referencedColumn) {
            this.columnName = columnName;
            this.catalogName = catalogName;
            this.schemaName = schemaName;
            this.tableName = tableName;
            this.referencedColumn = referencedColumn;
        }
    }

    /** Whether metadata names are passed on quoted, and how a name is quoted. */
    public class NameQuoting {
        private boolean quoted;

        public boolean isQuoted() { return quoted; }

        public String quoteName(String name) { return quoteIdentifier(name); }
    }

    /** Renames the names of a parsed statement before its SQL is built. */
    public interface NameMapper {
        void map(NameParser statement) throws Exception;
    }

    /** How the destination stores unquoted identifiers. */
    public class Database {
        public boolean isCaseNormalized() {
            return paramContext != null && (paramContext.storesUpperCaseIdentifiers() || paramContext.storesLowerCaseIdentifiers());
        }
    }

    /** Writes the destination's SQL: statements from their parsed form, and the merge of one table into another. */
    public class SqlWriter {
        public String build(NameParser q) throws Exception {
            if (q.getSqlNode() == null) return q.getSql();
            SqlBuilder builder = SqlBuilder.create(getDialectDef());
            builder.setFormatter(paramContext != null ? paramContext : buildParamContext());
            return builder.build(q.getSqlNode());
        }

        public char getQuoteCharacter() {
            return paramContext == null ? '"' : paramContext.getQuoteFormat().charAt(0);
        }

        /**
         * MERGE INTO target T USING source S ON (key columns equal) WHEN MATCHED THEN UPDATE the
         * other columns WHEN NOT MATCHED THEN INSERT all columns.
         */
        public String buildMerge(String target, String source, List<String> columns, int[] keys) throws Exception {
            if (keys.length == 0) throw new SqlException(getProductName(), "The table " + target + " has no primary key to merge on.");
            StringBuilder on = new StringBuilder(), set = new StringBuilder(), cols = new StringBuilder(), vals = new StringBuilder();
            java.util.Set<Integer> keySet = new java.util.HashSet<>();
            for (int k : keys) {
                keySet.add(k);
                String c = quoteIdentifier(columns.get(k));
                on.append(on.length() > 0 ? " AND " : "").append("T.").append(c).append(" = S.").append(c);
            }
            for (int i = 0; i < columns.size(); i++) {
                String c = quoteIdentifier(columns.get(i));
                cols.append(i > 0 ? ", " : "").append(c);
                vals.append(i > 0 ? ", " : "").append("S.").append(c);
                if (!keySet.contains(i)) set.append(set.length() > 0 ? ", " : "").append(c).append(" = S.").append(c);
            }
            return "MERGE INTO " + target + " T USING " + source + " S ON " + on
                    + (set.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + set : "")
                    + " WHEN NOT MATCHED THEN INSERT (" + cols + ") VALUES (" + vals + ")";
        }

        /** INSERT ... SELECT ... ON DUPLICATE KEY UPDATE, MySQL's and MariaDB's merge. */
        public String buildMergeQuery(String source, String target, List<String> columns, int[] keys) throws Exception {
            StringBuilder cols = new StringBuilder(), set = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                String c = quoteIdentifier(columns.get(i));
                cols.append(i > 0 ? ", " : "").append(c);
                set.append(i > 0 ? ", " : "").append(c).append(" = VALUES(").append(c).append(')');
            }
            return "INSERT INTO " + target + " (" + cols + ") SELECT " + cols + " FROM " + source + " ON DUPLICATE KEY UPDATE " + set;
        }
    }

    /** The id the log lines of this connection carry. */
    public String getId() { return getQueryId(); }

    // ---- Bulk and cache writes (BaseBulkStatement, CacheTableWriter) ----

    /** The connection context rows are read under; session names the same. */
    public final ConnectionContext2 connectionContext = properties instanceof ConnectionContext2 ? (ConnectionContext2) properties : null;
    public final ConnectionContext2 session = connectionContext;

    /** The object bulk writes on this destination synchronize on. */
    public Object getLock() { return this; }

    public String getLogPrefix() { return getQueryId(); }

    /** The path with its names as the destination stores them. */
    public PropertyPath resolveTablePath(PropertyPath table) {
        return new TableRef(normalizeName(table.getSchema()), normalizeName(table.getTable()), normalizeName(table.getName()));
    }

    /** The destination's own bulk loader, or null: rows then go through JDBC batches. */
    public BulkCopy createBulkCopy(AlterOptions options) throws Exception { return null; }

    /** Holds the table's writes in one transaction until unlockTable commits them. */
    public void lockTable(PropertyPath table) throws Exception {
        connect(false);
        lockTables(java.util.Collections.singletonList(TableRef.of(table)), 1);
    }

    public void unlockTable(PropertyPath table) throws Exception { unlockTables(); }

    public void beginTempTable(PropertyPath table) throws Exception { lockTable(table); }

    public void endTempTable(PropertyPath table) throws Exception { unlockTable(table); }

    /** Opens a transaction when none is open and marks a savepoint in it. */
    public java.sql.Savepoint setSavepoint() throws Exception {
        connect(false);
        if (connection.getAutoCommit()) connection.setAutoCommit(false);
        return connection.setSavepoint();
    }

    /** Rolls back the open transaction; nothing when auto-commit is on. */
    public void rollback() throws Exception {
        if (connection != null && !connection.getAutoCommit()) connection.rollback();
    }

    /** Commits the cleanup (drops, truncates) of a cache write. */
    public void commitCleanup() throws Exception { commit(); }

    /** The character set tables are created with: the Charset property, or null for the database's default. */
    public String getCreateOptions(boolean temporary) { return getProperty("Charset"); }

    public ColumnInfo3[] getTableColumns(String schema, String table, String name) throws Exception { return getColumns(schema, table, name); }

    public ColumnInfo3[] fetchColumns(String schema, String table, String name) throws Exception { return getColumns(schema, table, name); }

    /**
     * For each input column, the index of the target column with its label or else its name
     * (options.nameMatchMode: case-sensitive), or -1.
     */
    public Integer[] mapColumns(ColumnInfo3[] input, ColumnInfo3[] target, AlterOptions options) {
        ColumnInfo[] columns = TableCreator.toColumnInfo(target);
        Integer[] map = new Integer[input.length];
        for (int i = 0; i < input.length; i++) {
            int at = SqlTableOps.indexOfColumn(columns, input[i].getColumnLabel(), options.nameMatchMode);
            map[i] = at >= 0 ? at : SqlTableOps.indexOfColumn(columns, input[i].getColumnName(), options.nameMatchMode);
        }
        return map;
    }

    /** Rows whose key exists are updated; unsigned types as the options say. */
    public SqlConfig getSqlConfig() { return new SqlConfig("UPDATE", getOptions().unsignedTypes); }

    /** Whether tables may be created (1), altered (2) or dropped (4): not on a read-only connection. */
    public boolean isOperationAllowed(int operation) throws Exception {
        connect(false);
        return !connection.isReadOnly();
    }

    public DataStatement prepareStatement(Command command) throws Exception { return prepare(command); }

    public DataSet executeQuery(DataStatement statement, ItemList params, int flags) throws Exception { return execute(statement, params, flags); }

    // ---- Oracle-style destinations (AbstractMetaData, OracleDialect, OracleOciDialect) ----

    /** Options of this destination's connections; the dialects add the keys that tell connections apart. */
    protected Options defaultOptions;

    public Options getDefaultOptions() {
        if (defaultOptions == null) defaultOptions = new Options();
        return defaultOptions;
    }

    @Override
    public ChangeInfo alterColumn(ResultCursor source, TableRef table, MergeOptions options) throws Exception {
        return adjustOptions(source, table, options);
    }

    /** The options a dialect can honour, before the table takes the cursor's columns. */
    public ChangeInfo adjustOptions(ResultCursor source, TableRef table, MergeOptions options) throws Exception {
        return super.alterColumn(source, table, options);
    }

    /** Before rows are written into a table: the dialects that switch its indexes off meanwhile override this. */
    public void preWrite(TableRef table) { disableConstraints(table); }

    /** After rows were written into a table: undoes preWrite. */
    public void postWrite(TableRef table) { enableConstraints(table); }

    /** Switches off the table's indexes and keys; a destination that keeps them on during writes does nothing. */
    public void disableConstraints(TableRef table) { }

    /** Switches back on what disableConstraints switched off. */
    public void enableConstraints(TableRef table) { }

    /** The index columns of a table (one entry per column of each index), from the JDBC metadata. */
    public IndexInfo2[] getTables(String catalog, String schema, String table) throws Exception {
        checkConnection();
        List<IndexInfo2> list = new ArrayList<>();
        String key = null;
        try (ResultSet pk = connection.getMetaData().getPrimaryKeys(catalog, schema, table)) {
            if (pk.next()) key = pk.getString("PK_NAME");
        }
        try (ResultSet rs = connection.getMetaData().getIndexInfo(catalog, schema, table, false, true)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME"), column = rs.getString("COLUMN_NAME");
                if (column == null) continue;
                list.add(new IndexInfo2(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), name, column,
                        !rs.getBoolean("NON_UNIQUE"), name != null && name.equals(key), rs.getShort("TYPE"), rs.getString("ASC_OR_DESC"),
                        rs.getShort("ORDINAL_POSITION") - 1, null));
            }
        }
        return list.toArray(new IndexInfo2[0]);
    }

    /** The tables and views of the given types (all types for null), from the JDBC metadata. */
    public Table[] getTables2(String catalog, String schema, String table, String[] types) throws Exception {
        checkConnection();
        List<Table> list = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, table, types)) {
            while (rs.next())
                list.add(new Table(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"),
                        null, rs.getString("REMARKS"), false, null));
        }
        return list.toArray(new Table[0]);
    }

    /** The type table of a "Name=value;" line: type name to its value. */
    protected Hashtable loadTypeTable(String typeNamesLine) throws Exception { return parseTypeTable(typeNamesLine); }

    /** A statement that inserts a row or replaces the row with its key; the destinations with an upsert statement override this. */
    public java.sql.PreparedStatement prepareUpsert(TableRef table, ColumnInfo3[] columns) throws Exception {
        throw new UnsupportedFeatureException("Upsert is not supported in " + getProductName() + " data base.");
    }

    /** Binds the values to the statement's parameters, in order from 1. */
    public void setParameters(java.sql.PreparedStatement statement, Object[] values) throws Exception {
        for (int i = 0; i < values.length; i++) setParameter(statement, i + 1, null, java.sql.Types.OTHER, values[i], 0);
    }

    /** Text put after the name of a table this destination creates; none unless a dialect needs one. */
    public String getIdentifierSuffix(boolean targetTable) throws Exception { return ""; }

    public void dropTable(TableRef table, boolean ifExists) throws Exception {
        if (ifExists && !getMetadataHelper().tableExists(table)) return;
        execute("DROP TABLE " + fullName(table));
    }

    /** CREATE [GLOBAL TEMPORARY] TABLE table (column type); type null is VARCHAR(255). */
    public void createIndexTable(TableRef table, String column, String type, boolean temporary) throws Exception {
        execute("CREATE " + (temporary ? getTempTableKeyword(true) + " " : "") + "TABLE " + fullName(table) + " ("
                + quoteIdentifier(column) + " " + (type == null ? "VARCHAR(255)" : type) + ")");
    }

    /** The table beside target that collects the keys of the rows read: target's key columns, named as the destination stores names. */
    public TableRef createTempIndexTable(TableRef target, String indexColumn, ArrayList<String> keyColumns) throws Exception {
        TableRef temp = new TableRef(target.getCatalog(), target.getTable(), quote("t_temp_delete_" + getTableId(target.getCatalog(), target.getTable(), target.getName())));
        dropTable(temp, true);
        ColumnInfo3[] all = getColumns(target.getSchema(), target.getTable(), target.getName());
        ColumnInfo3[] keys = new ColumnInfo3[keyColumns.size()];
        for (int i = 0; i < keys.length; i++) {
            int at = SqlTableOps.indexOfColumn(all, keyColumns.get(i), false);
            if (at < 0) throw new SqlException(getProductName(), "The table " + fullName(target) + " has no column " + keyColumns.get(i) + ".");
            keys[i] = all[at];
        }
        TempTableCreator.createTable(this, temp, keys, null, null);
        return temp;
    }

    /** UPDATE target SET indexColumn = 1 for the rows whose key columns match a row of srcTable. */
    public String buildUpdateStatement(TableRef target, String indexColumn, String srcTable, ArrayList<String> keyColumns) throws Exception {
        String t = fullName(target);
        StringBuilder on = new StringBuilder();
        for (String k : keyColumns) {
            String q = quoteIdentifier(k);
            on.append(on.length() > 0 ? " AND " : "").append(t).append('.').append(q).append(" = DR.").append(q);
        }
        return "UPDATE " + t + " SET " + quoteIdentifier(indexColumn) + " = 1 WHERE EXISTS (SELECT 1 FROM " + srcTable + " DR WHERE " + on + ")";
    }

    /**
     * The order the delta columns are written in: the positions of those the existing table has,
     * then -1 for the others.
     */
    protected Integer[] orderColumnIndexes(ColumnInfo3[] existingColumns, ColumnInfo3[] deltaColumns, AlterOptions options) throws Exception {
        Integer[] order = new Integer[deltaColumns.length];
        int n = 0;
        for (int i = 0; i < deltaColumns.length; i++)
            if (SqlTableOps.indexOfColumn(existingColumns, deltaColumns[i].getName(), options.nameMatchMode) >= 0) order[n++] = i;
        while (n < order.length) order[n++] = -1;
        return order;
    }

    /** The int value of a LIMIT or OFFSET literal; 0 when there is none. */
    protected static int intValue(Expression e) {
        ConstantValue c = e == null ? null : e.getConstant();
        return c == null ? 0 : c.getInt(0);
    }

    // ---- Change capture (CACHE with change capture on) ----

    /** Reads the changed rows of a prepared query. */
    public interface ChangeCapture {
        DataSet execute(DataStatement statement, ItemList params) throws Exception;
    }

    /**
     * The change capture of this database. It keeps no change log of its own, so every row the
     * query reads is a change; no row cap applies.
     */
    public ChangeCapture getChangeCapture() {
        return (statement, params) -> execute(statement, params, 0);
    }
}
