package ValvoTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The configuration of one connection: its Name=Value connection properties (names ignore case),
 * the settings added while it runs (names starting with "_"), the options and capabilities that
 * its provider sets, the source of its tables' columns and its log.
 */
public class Config extends ConnectionProperties implements ConnectionProperties4, ConnectionContext2, Context, MessageLog {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final TreeMap<String, Object> settings = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final EnumMap<ConnectionOption, String> options = new EnumMap<ConnectionOption, String>(ConnectionOption.class);
    private final String logId = String.valueOf(IDS.incrementAndGet());
    private PropertyBag capabilities = new PropertyBag();
    private Context metadata;
    private DataContext dataContext;
    private TraceSink logger;
    private String filePath;
    private Converter primaryCollation;

    /** The most rows a query returns (MaxRows); 0 or less for no limit. */
    public int rowLimit;

    public Config() {
    }

    /** A configuration of the given properties, e.g. the java.util.Properties of a connect call. */
    public Config(Map<?, ?> props) {
        if (props != null) {
            for (Map.Entry<?, ?> e : props.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) setProperty(e.getKey().toString(), e.getValue().toString());
            }
        }
    }

    public synchronized void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
        if (name.equalsIgnoreCase("MaxRows")) rowLimit = OsUtils.parseInt(value, 0);
        if (name.equalsIgnoreCase("Culture")) primaryCollation = null;
    }

    /** The time zone that date and time values are written in as text: the TimeZone property, else the JVM's. */
    public java.util.TimeZone getFormatSettings() {
        String tz = getProperty("TimeZone");
        return OsUtils.isEmpty(tz) ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone(tz);
    }

    /** The column sizes of this connection's numeric types. */
    public TypeMapper getTypeMapper() {
        return new DefaultTypeMapper(this);
    }

    @Override
    public synchronized String getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    @Override
    public synchronized String[] getPropertyNames() {
        return properties.keySet().toArray(new String[0]);
    }

    public String getString(String name) {
        return getProperty(name);
    }

    @Override
    public boolean getBoolean(String name, boolean def) {
        return OsUtils.parseBoolean(getSetting(name), def);
    }

    public boolean getBooleanProperty(String name, boolean def) {
        return OsUtils.parseBoolean(getProperty(name), def);
    }

    // ---- settings: the properties plus the values set while the connection runs ----

    /** The value set with setSetting, else the property of that name, else null. */
    public synchronized String getSetting(String name) {
        Object v = settings.get(name);
        return v != null ? v.toString() : getProperty(name);
    }

    public synchronized void setSetting(String name, Object value) {
        if (value == null) {
            settings.remove(name);
        } else {
            settings.put(name, value);
        }
    }

    /** The names of the properties and settings (a new list, which the caller may change). */
    public synchronized List<String> getSettingNames() {
        List<String> names = new ArrayList<String>(properties.keySet());
        for (String s : settings.keySet()) {
            if (!properties.containsKey(s)) names.add(s);
        }
        return names;
    }

    /** The connection string with sensitive values masked, as the "connectionobject" setting shows it. */
    public synchronized String getConnectionObject() {
        List<String> sensitive = Arrays.asList(ConnectionConfig.getAllSensitiveProperties());
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            boolean hide = false;
            for (String s : sensitive) hide |= s != null && s.equalsIgnoreCase(e.getKey());
            b.append(e.getKey()).append('=').append(hide ? "********" : e.getValue()).append(';');
        }
        return b.toString();
    }

    /** A hash of the properties that tells configurations apart (names ignore case). */
    public synchronized String getHashCode() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            b.append(e.getKey().toLowerCase(Locale.ROOT)).append('=').append(e.getValue()).append(';');
        }
        return Integer.toHexString(b.toString().hashCode());
    }

    /** The file the configuration was read from, or null. */
    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    // ---- provider options and capabilities ----

    @Override
    public synchronized String getOption(ConnectionOption option, String def) {
        String v = options.get(option);
        return v != null ? v : def;
    }

    public synchronized void setOption(ConnectionOption option, String value) {
        options.put(option, value);
    }

    public PropertyBag getCapabilities() { return capabilities; }

    @Override
    public PropertyBag getProviderCapabilities() { return capabilities; }

    @Override
    public ConnectionProvider getProvider() { return new ProviderContext(getProviderName(), capabilities); }

    public void setCapabilities(PropertyBag capabilities) {
        this.capabilities = capabilities == null ? new PropertyBag() : capabilities;
    }

    @Override
    public Object get(ConfigKey key) {
        return capabilities.getObject(key);
    }

    public boolean getBoolean(ConfigKey key) {
        return capabilities.getBoolean(key);
    }

    @Override
    public boolean getBoolean(ConfigKey key, boolean def) {
        return capabilities.getBoolean(key, def);
    }

    public boolean supports(ConfigKey key, boolean def) {
        return capabilities.getBoolean(key, def);
    }

    /** The provider's name (its Dialect capability), or null. */
    public String getProviderName() {
        return capabilities.getString(ConfigKey.Dialect, null);
    }

    /** The catalog: the property the provider names as CatalogProperty, else Database unless that is the schema. */
    public String getCatalog() {
        String prop = capabilities.getString(ConfigKey.CatalogProperty, null);
        if (prop == null && capabilities.getString(ConfigKey.SchemaProperty, null) == null) prop = "Database";
        return prop == null ? null : getProperty(prop);
    }

    /** The schema: the property the provider names as SchemaProperty, or null. */
    public String getSchemaName() {
        String prop = capabilities.getString(ConfigKey.SchemaProperty, null);
        return prop == null ? null : getProperty(prop);
    }

    public String getDefaultCatalog() { return getCatalog(); }

    public String getDefaultSchema() { return getSchemaName(); }

    // ---- converters ----

    /** The converter of the connection's culture (the Culture property, else the provider's CultureName). */
    @Override
    public synchronized Converter getPrimaryCollation() {
        if (primaryCollation == null) {
            String culture = getProperty("Culture");
            if (OsUtils.isNullOrEmpty(culture)) culture = getOption(ConnectionOption.CultureName, null);
            try {
                primaryCollation = new Converter(Converter.toLocale(culture));
            } catch (SqlException ex) {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }
        return primaryCollation;
    }

    @Override
    public Converter getSecondaryCollation() { return Converter.DEFAULT; }

    /** Renders values as text for criteria (invariant culture). */
    public Converter getTextConverter() { return Converter.DEFAULT; }

    /** Reads text values in the connection's culture. */
    public Converter getValueConverter() { return getPrimaryCollation(); }

    public Converter getConverter() { return getPrimaryCollation(); }

    // ---- columns ----

    /** The source that getColumns asks, e.g. the provider's metadata connection. */
    public void setMetadata(Context metadata) { this.metadata = metadata; }

    /** The connection's data context, which the sys_ tables (e.g. sys_procedures) read; null until set. */
    public DataContext getDataContext() { return dataContext; }

    public void setDataContext(DataContext dataContext) { this.dataContext = dataContext; }

    @Override
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        if (metadata == null) {
            throw new SqlException("Config", "The connection has no metadata source to read the columns of " + table + " from.");
        }
        ColumnInfo3[] columns = metadata.getColumns(catalog, schema, table);
        return columns == null ? new ColumnInfo3[0] : columns;
    }

    @Override
    public ColumnInfo3[] getColumnsOfTable(String catalog, String schema, String table) throws Exception {
        return getColumns(catalog, schema, table);
    }

    /**
     * The columns of a table as a cache entry; hidden columns only when withHidden. When required,
     * a table without columns (one that does not exist) throws.
     */
    public CacheEntry getTableInfo(String catalog, String schema, String table, boolean withHidden, boolean required) throws Exception {
        CacheEntry entry = new CacheEntry();
        for (ColumnInfo3 c : getColumns(catalog, schema, table)) {
            if (withHidden || !c.isHidden()) entry.addColumn(c);
        }
        if (required && entry.isEmpty()) {
            throw new SqlException("Config", "The table [" + table + "] does not exist.");
        }
        return entry;
    }

    /** The columns of the tables a statement names, keyed by lower-case table name. */
    public java.util.Hashtable<String, CacheEntry> getTableInfos(SqlNode node) throws Exception {
        java.util.Hashtable<String, CacheEntry> tables = new java.util.Hashtable<String, CacheEntry>();
        for (TableRef t : FunctionNames.collectTables(node)) {
            tables.put(DriverUtils.normalize(t.getName()), new CacheEntry(getColumns(t.getSchema(), t.getTable(), t.getName())));
        }
        return tables;
    }

    // ---- log ----

    @Override
    public TraceSink getLogger() { return logger; }

    public void setLogger(TraceSink logger) { this.logger = logger; }

    /** The id that this connection's log lines carry. */
    public String getLogId() { return logId; }

    /** The Verbosity property; 1 when it is not set or not a number. */
    public int getLogLevel() {
        return OsUtils.parseInt(getProperty("Verbosity"), 1);
    }

    /** Logs a message when level is within the Verbosity. */
    public void log(String message, int level) {
        TraceSink sink = logger;
        if (sink != null && level <= getLogLevel()) sink.log(level, "[" + logId + "] " + message);
    }

    /** Logs a message of a module and category (e.g. "META", "Cache ") when level is within the Verbosity. */
    public void log(String message, int level, String module, String category) {
        TraceSink sink = logger;
        if (sink != null && level <= getLogLevel()) {
            sink.log(level, module, "[" + logId + "|" + (category == null ? "" : category.trim()) + "] " + message);
        }
    }

    // ---- statements run by the driver (REPLICATE, CACHE) ----

    private ColumnFilter columnFilter;

    /** The id that the statement log lines of this connection carry. */
    public String getId() { return logId; }

    /** The columns of a table as a cache entry; when required, a table without columns throws. */
    public CacheEntry getCacheEntry(String catalog, String schema, String table, boolean required) throws Exception {
        return getTableInfo(catalog, schema, table, false, required);
    }

    /**
     * The CacheOptions property followed by the Replicate* properties as options of the same text
     * (e.g. "DropTable, Interval=30"); TableInfo.create reads it.
     */
    public String getCacheOptions() {
        StringBuilder b = new StringBuilder(OsUtils.isEmpty(getProperty("CacheOptions")) ? "" : getProperty("CacheOptions"));
        for (String[] p : new String[][] {{"ReplicateInterval", "Interval"}, {"ReplicateStartDate", "StartDate"},
                {"ReplicateIgnoreDeletedErrors", "IgnoreDeleteErrors"}}) {
            String v = getProperty(p[0]);
            if (!OsUtils.isEmpty(v)) b.append(b.length() == 0 ? "" : ",").append(p[1]).append('=').append(v.replace(",", ""));
        }
        return b.toString();
    }

    /** The filter that follows the row batches a replication adds and removes; null for none. */
    public ColumnFilter getColumnFilter() { return columnFilter; }

    public void setColumnFilter(ColumnFilter columnFilter) { this.columnFilter = columnFilter; }

    /** Statement events written to this connection's log up to its Verbosity; dropped when it has none. */
    public ExecutionContext getContext() {
        return new TraceLogger(logger instanceof ConnectionLog ? ((ConnectionLog) logger).writerName : null, getLogLevel());
    }

    /**
     * Whether an operation may run: REPLICATE (64) and CACHE (128) read the live source, which an
     * Offline connection does not reach.
     */
    public boolean hasPermission(int operation) {
        return (operation & (64 | 128)) == 0 || !OsUtils.parseBoolean(getProperty("Offline"), false);
    }

    public TableListBuilder listTables(String catalog, String schema, String table) throws Exception {
        return listTables(catalog, schema, table, "TABLE");
    }

    public TableListBuilder listViews(String catalog, String schema, String table) throws Exception {
        return listTables(catalog, schema, table, "VIEW");
    }

    private TableListBuilder listTables(String catalog, String schema, String table, String type) throws Exception {
        if (dataContext == null) {
            throw new SqlException("Config", "The connection has no metadata source to list tables from.");
        }
        TableListBuilder list = new TableListBuilder();
        for (Table t : dataContext.getTables(catalog, schema, table, new String[] {type})) {
            list.add(new TableInfo[] {t instanceof TableInfo ? (TableInfo) t
                    : new TableInfo(t.getCatalog(), t.getSchema(), t.getName(), t.getType(), null, null, false, null)});
        }
        return list;
    }

    private SqlConnection destination;

    /**
     * A connection to the CACHE and REPLICATE destination: a dedicated one that the caller opens
     * and closes, or else the one this configuration shares, opened on first use.
     */
    public synchronized SqlConnection getConnection(boolean dedicated) throws Exception {
        if (dedicated) return new DestinationConnection(this, true);
        if (destination == null) {
            SqlConnection c = new DestinationConnection(this, false);
            c.open();
            destination = c;
        }
        return destination;
    }

    /**
     * The CACHE destination as a ConnectionWrapper on a JDBC connection of its own (see
     * DestinationConnection.connect); dedicated is accepted for symmetry with getConnection and
     * each wrapper holds its own connection.
     */
    public ConnectionWrapper createWrapper(boolean dedicated) throws Exception {
        final java.sql.Connection c = DestinationConnection.connect(this, DestinationConnection.EMBEDDED_DATABASE);
        return new ConnectionWrapper() {
            public PreparedHandle prepare(Command command) throws Exception {
                return PreparedHandle.prepare(c, command);
            }

            public PreparedHandle.Cursor execute(DataStatement statement, Object params, int flags) throws Exception {
                if (!(statement instanceof PreparedHandle)) throw new SqlException("Config", "The statement was not prepared on this connection.");
                return ((PreparedHandle) statement).execute(params);
            }

            @SuppressWarnings("unchecked")
            public <T extends ColumnInfo3> T[] getColumns(String catalog, String schema, String table) throws Exception {
                java.util.List<ColumnInfo> list = new java.util.ArrayList<ColumnInfo>();
                java.sql.DatabaseMetaData md = c.getMetaData();
                for (String name : new String[] {table, table.toUpperCase(), table.toLowerCase()}) {
                    try (java.sql.ResultSet rs = md.getColumns(catalog, schema, name, null)) {
                        while (rs.next()) list.add(new ColumnInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")));
                    }
                    if (!list.isEmpty()) break;
                }
                return (T[]) list.toArray(new ColumnInfo[0]); // ColumnInfo[], so callers may read it as either type
            }
        };
    }

    /** The table that a table read (TableDataQuery) of this connection reads; null when none is set. */
    private TableInfo table;

    public TableInfo getTable() { return table; }

    public void setTable(TableInfo table) { this.table = table; }

    // ---- bulk rows (BulkRowsManager) ----

    private BulkColumnProvider bulkColumnProvider;
    private BulkRowsManager resultInfo;
    private SessionContext session;
    private ConnectionWrapper cacheStore;

    /** The host's provider of extra LastResultInfo columns; null when none is set. */
    public BulkColumnProvider getBulkColumnProvider() { return bulkColumnProvider; }

    /** The bulk-rows tables of this connection and the columns of its LastResultInfo table. */
    public synchronized BulkRowsManager getResultInfo() {
        if (resultInfo == null) resultInfo = new BulkRowsManager(this);
        return resultInfo;
    }

    /**
     * The session of this connection. Its store keeps the in-memory tables: the #TEMP store of the
     * connection's data context, or a store of its own when the context has none.
     */
    public synchronized SessionContext getSession() {
        if (session == null) {
            session = new SessionContext();
            session.setStore(dataContext instanceof ConnectionDataContext
                    ? (DataStoreProxy) ((ConnectionDataContext) dataContext).getWrappedConnection() : new DataStoreProxy(this, dataContext));
        }
        return session;
    }

    /** The CACHE destination's tables: a wrapper of its own when dedicated, else one shared and kept. */
    public synchronized ConnectionWrapper getCacheStore(boolean dedicated) throws Exception {
        if (dedicated) return createWrapper(true);
        if (cacheStore == null) cacheStore = createWrapper(false);
        return cacheStore;
    }

    /** The columns of a table; this source reads only the columns, so the options' extra details do not apply. */
    public ColumnInfo3[] getColumns(String catalog, String schema, String table, ColumnQueryOptions options) throws Exception {
        return getColumns(catalog, schema, table);
    }

    /** A fresh context for evaluating the functions of one statement (its current time is taken now). */
    public FunctionContext getFunctionContext() {
        return new FunctionContext();
    }

    /** The dialect of the source's SQL: MySQL's, names quoted with backticks. */
    public DialectDef getDialect() { return new MysqlTypeMapping(); }

    // ---- CACHE statement ----

    private DataContext cacheContext;
    private StatementListener statementListener;

    /**
     * A context on the CACHE destination that also writes data sets (BulkTransfer): a new one that
     * the caller closes when dedicated, else the one this configuration shares, opened on first use.
     */
    public synchronized DataContext openDataContext(boolean dedicated) throws Exception {
        if (dedicated) return CacheDataContext.create(this);
        if (cacheContext == null) {
            DataContext c = CacheDataContext.create(this);
            c.connect();
            cacheContext = c;
        }
        return cacheContext;
    }

    /** Whether the provider allows an operation (64 REPLICATE, 128 CACHE): see hasPermission. */
    public boolean isOperationAllowed(int operation) { return hasPermission(operation); }

    /** The dialect the source's SQL is written in. */
    public DialectDef getSqlDialect() { return getDialect(); }

    /** The cache options a CACHE statement starts from (TableInfo.create): those of getCacheOptions. */
    public String getProperties() { return getCacheOptions(); }

    /** Told after each CACHE statement ran; by default nothing listens. */
    public interface StatementListener {
        void afterExecute(String key, NameParser statement, DataSet result) throws Exception;
    }

    public StatementListener getStatementListener() {
        StatementListener l = statementListener;
        return l != null ? l : (key, statement, result) -> { };
    }

    /** Whether unparsed statements run by CACHE are written to the log: a log is set and Verbosity is 2 or more. */
    public boolean isReplicationLogEnabled() { return logger != null && getLogLevel() >= 2; }

    // ---- INSERT, UPDATE and DELETE of the engine (UpdateCommand) ----

    /** Whether statements run as written, without the engine's analysis: QueryPassthrough. */
    public boolean isAnalysisSkipped() { return getBooleanProperty("QueryPassthrough", true); }

    /** The batch hint set for the connection's statements (e.g. BULK_UPDATE), or null. */
    public String getBatchHint(SqlNode node) { return getSetting("BatchHint"); }

    /** A writer of temporary tables on the source, for updates of many rows at once. */
    public TempTableWriter createTempTableWriter() { return new TempTableWriter(this); }

    /** Tells how much of a statement the source runs itself. */
    public interface MetadataAnalyzer {
        StatementMetadata analyze(Command command) throws Exception;
    }

    /**
     * The source's analyzer: the data context sends every parsed statement to the MySQL server,
     * which runs it whole (Complete); a statement that was not parsed is not analyzed (None).
     */
    public MetadataAnalyzer getMetadataAnalyzer() {
        return command -> new QueryStatementMetadata(command.getQuery() != null && command.getQuery().getSqlNode() != null
                ? AnalysisState.Complete : AnalysisState.None);
    }
}
