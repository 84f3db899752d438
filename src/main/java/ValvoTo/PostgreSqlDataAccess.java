/*
 * Adapts a generic replicated data-access layer to PostgreSQL. It builds the JDBC URL and loads a
 * fixed driver class. At initialization it reads the database name from the connection, then
 * reports that name as the only catalog. Metadata lookups connect, optionally pass names through
 * TextUtil.quote, log, then defer to base-class helpers or to JDBC DatabaseMetaData. Writes go
 * through table locks opened by BEGIN WORK and closed by commit(), through temp tables built from
 * a source table's columns, and through mergeInto. mergeInto emits either an ON CONFLICT upsert or
 * an UPDATE followed by an anti-join INSERT. A nested interceptor rewrites INDEXOF calls into
 * STRPOS arithmetic.
 */
package ValvoTo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Most public methods call connect() before touching this.connection or this.command, so they can
 * be used without an explicit prior connect.
 */
public class PostgreSqlDataAccess extends ReplicatedAccess {
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.postgresql.PostgreSQLDriver";
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.postgresql.PostgreSQLConnection";
    /**
     * Database name taken from the JDBC connection in initConnection. It is returned as the single
     * catalog and by the resolve* overrides.
     */
    private String catalogName;
    /**
     * Created lazily by getReplicationHelper and then reused for the lifetime of this instance.
     */
    private SchemaHelper replicationSlot;
    /**
     * Selects the SQL shape built by mergeInto: true gives an ON CONFLICT upsert, false gives
     * UPDATE then INSERT. initConnection sets it to false.
     */
    private boolean mergeMode;

    public PostgreSqlDataAccess(ConnectionProperties4 connectionProperties) {
        super(connectionProperties);
    }

    /**
     * Starts from the base context and adds two identifier-case flags read from connection
     * properties. Each flag defaults to false when its property is absent or cannot be parsed.
     */
    @Override
    protected ParamContext createParamContext() throws Exception {
        ParamContext paramContext=super.createParamContext();
        paramContext.setStoreLowerCase(TextUtil.parseBool(getProperty("storeslowercaseidentifiers"), false));
        paramContext.setStoreUpperCase(TextUtil.parseBool(getProperty("storesuppercaseidentifiers"), false));
        return paramContext;
    }

    @Override
    public ConnectionConfig createConfig() {
        this.config=(super.createConfig());
        this.config.useCatalogs=(true);
        // The catalog is described by the database and server properties, matching the single
        // catalog that getCatalogs reports.
        this.config.catalogProperties=(new String[]{"database","server"});
        this.config.useSchemas=(true);
        this.config.useProcedures=(true);
        this.config.useTables=(true);
        this.config.supportsTransactions=(true);
        return this.config;
    }

    /**
     * Reports exactly one catalog, the name cached in catalogName, with a null second field,
     * whatever the server holds.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        connect();
        this.log("Invoking getCatalogs()", 5);
        this.log("Single Catalog:" + this.catalogName, 5);
        return new CatalogInfo[]{new CatalogInfo(this.catalogName, null)};
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        this.connect();
        // When the command uses quoted identifiers, the name goes through TextUtil.quote. The same
        // form is used both for the log line and for the lookup.
        String quotedCatalog=this.command.isQuoted()?TextUtil.quote(catalog):catalog;
        this.log(TextUtil.format("Invoking getSchemas({0})", new String[]{quotedCatalog}), 5);
        // Reads every schema row from information_schema.schemata. toSchemas receives the
        // requested catalog, presumably to filter or label those rows.
        ResultCursor cursor=this.runQuery("select catalog_name as TABLE_CATALOG, schema_name as TABLE_SCHEM from information_schema.schemata", (Object[])null);
        return this.toSchemas(cursor, quotedCatalog);
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        this.connect();
        String quotedCatalog=this.command.isQuoted()?TextUtil.quote(catalog):catalog;
        String quotedSchema=this.command.isQuoted()?TextUtil.quote(schema):schema;
        this.log(TextUtil.format("Invoking getProcedures({0}, {1})", new String[]{quotedCatalog, quotedSchema}), 5);
        // The JDBC catalog argument is null, so under DatabaseMetaData rules the catalog does not
        // narrow the search. Only the schema does, and the procedure name pattern is applied
        // afterwards by toProcedures.
        ResultCursor cursor=new ResultCursor(this.connection.getMetaData().getProcedures((String)null, quotedSchema, (String)null));
        return this.toProcedures(cursor, quotedCatalog, quotedSchema, procedure);
    }

    @Override
    public ProcedureColumnInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
        this.connect();
        String quotedCatalog=this.command.isQuoted()?TextUtil.quote(catalog):catalog;
        String quotedSchema=this.command.isQuoted()?TextUtil.quote(schema):schema;
        String quotedProcedure=this.command.isQuoted()?TextUtil.quote(procedure):procedure;
        this.log(TextUtil.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[]{quotedCatalog, quotedSchema, quotedProcedure}), 5);
        // As in getProcedures, the catalog is left null for the driver. Schema and procedure names
        // narrow the column search, and the column name pattern is null, which matches all
        // parameters.
        ResultCursor cursor=new ResultCursor(this.connection.getMetaData().getProcedureColumns((String)null, quotedSchema, quotedProcedure, (String)null));
        return this.toProcedureColumns(cursor, quotedCatalog, quotedSchema, quotedProcedure);
    }

    @Override
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        this.connect();
        String quotedCatalog=this.command.isQuoted()?TextUtil.quote(catalog):catalog;
        String quotedSchema=this.command.isQuoted()?TextUtil.quote(schema):schema;
        String quotedTable=this.command.isQuoted()?TextUtil.quote(table):table;
        this.log(TextUtil.format("Invoking getColumns({0}, {1}, {2})", new String[]{quotedCatalog, quotedSchema, quotedTable}), 5);
        ColumnInfo3[] columns = this.getColumnsFor(quotedCatalog, quotedSchema, quotedTable);
        return columns;
    }

    /**
     * Same connect, quote and log sequence as getColumns, then delegates to getPrimaryKeysFor with
     * the quoted names.
     */
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        this.connect();
        String quotedCatalog=this.command.isQuoted()?TextUtil.quote(catalog):catalog;
        String quotedSchema=this.command.isQuoted()?TextUtil.quote(schema):schema;
        String quotedTable=this.command.isQuoted()?TextUtil.quote(table):table;
        this.log(TextUtil.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[]{quotedCatalog, quotedSchema, quotedTable}), 5);
        return this.getPrimaryKeysFor(quotedCatalog, quotedSchema, quotedTable);
    }

    /**
     * keyType is passed through unchanged to getForeignKeysFor. It is only turned into text for
     * the log line.
     */
    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int keyType) throws Exception {
        this.connect();
        String quotedCatalog=this.command.isQuoted()?TextUtil.quote(catalog):catalog;
        String quotedSchema=this.command.isQuoted()?TextUtil.quote(schema):schema;
        String quotedTable=this.command.isQuoted()?TextUtil.quote(table):table;
        this.log(TextUtil.format("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[]{quotedCatalog, quotedSchema, quotedTable, keyType + ""}), 5);
        return this.getForeignKeysFor(quotedCatalog, quotedSchema, quotedTable, keyType);
    }

    /**
     * Works on a clone so the caller's MergeOptions keep their original flags. Only the copy
     * handed to the base transfer is altered.
     */
    @Override
    public ChangeInfo prepareTransfer(DataSet dataSet, TableRef table, MergeOptions options) throws Exception {
        MergeOptions effectiveOptions=options.clone();
        // Clears bit 32 only when option 1 is also set. For example, flags 40 (32+8) become 40 &
        // -33 = 8, since -33 is the complement of 32. A level-2 message records the change.
        if (effectiveOptions.hasOption(1) && effectiveOptions.hasFlag(32)) {
            effectiveOptions.flags &= -33;
            String message= "";
            message = message + "[" + this.getPrefix() + "|Q-Id]\t";
            message = message + "[" + "SQL " + "|" + "Cache " + "] ";
            this.logMessage(2, message, "The column data type alteration is disabled.", (Exception)null);
        }

        return super.prepareTransfer(dataSet, table, effectiveOptions);
    }

    /**
     * A null or empty list does nothing. Otherwise one statement locks all tables at once; for
     * tables a and b with lockType 1 it is "BEGIN WORK;LOCK TABLE a,b IN SHARE MODE NOWAIT".
     */
    @Override
    public void lockTables(List<TableRef> tables, int lockType) throws Exception {
        if (tables != null && tables.size() != 0) {
            StringBuilder sql = null;

            for(int index = 0; index < tables.size(); ++index) {
                if (sql == null) {
                    sql = new StringBuilder();
                    // The statement opens a transaction because PostgreSQL holds table locks only
                    // until the transaction ends. commit() sends the matching COMMIT WORK.
                    sql.append("BEGIN WORK;LOCK TABLE ");
                }

                String tableName = tables.get(index).getBareName();
                sql.append(this.command.quoteName(tableName));
                // Tables are comma-separated, and the mode clause is appended only after the last
                // name, so it applies to the whole list.
                if (index != tables.size() - 1) {
                    sql.append(",");
                } else {
                    sql.append(" IN ");
                    // Bit 1 wins when both bits are set, so lockType 3 takes SHARE. With neither
                    // bit 1 nor bit 2 set, the method throws before anything is executed.
                    if ((lockType & 1) != 0) {
                        sql.append("SHARE");
                    } else {
                        if ((lockType & 2) == 0) {
                            throw new SqlException("PostgreSQLDataAccess", "The lockType is not supported.");
                        }

                        sql.append("ACCESS EXCLUSIVE");
                    }

                    // NOWAIT makes PostgreSQL raise an error at once instead of blocking when a
                    // lock is already held elsewhere.
                    sql.append(" MODE NOWAIT");
                }
            }

            if (sql != null) {
                NameParser parser = new NameParser(sql.toString(), (SqlNode)null, StatementType.UNKNOWN);
                this.execute(new Command(parser, 1), (ItemList)null, 0);
            }

        }
    }

    /**
     * Ends the transaction with a COMMIT WORK statement sent through execute, which pairs with the
     * BEGIN WORK issued by lockTables.
     */
    @Override
    public void commit() throws Exception {
        String str = "COMMIT WORK;";
        NameParser parser = new NameParser(str, (SqlNode)null, StatementType.UNKNOWN);
        Command commitCommand = new Command(parser, 1);
        this.execute(commitCommand, (ItemList)null, 0);
    }

    /**
     * Builds one SQL text for the whole merge and runs it as a single command. The options
     * argument does not affect the SQL.
     */
    @Override
    public void mergeInto(TableRef source, TableRef target, MergeOptions options) throws Exception {
        String sql;
        if (this.mergeMode) {
            sql = this.buildMergeStatement(source, target);
        } else {
            sql = this.buildUpdateInsertStatement(source, target);
        }

        NameParser parser = new NameParser(sql, (SqlNode)null, StatementType.UNKNOWN);
        Command mergeCommand = new Command(parser, 1);
        this.execute(mergeCommand, (ItemList)null, 0);
    }

    /**
     * Builds a local temporary table named after target, with the columns read from source. Any
     * failure while reading columns or creating the table is rethrown as one product-labelled
     * error.
     */
    @Override
    public TableRef createTempTable(TableRef source, TableRef target, boolean dropExisting, MergeOptions options) throws Exception {
        String tableName = target.getName();
        String quotedName = this.command.isQuoted() ? TextUtil.quote(tableName) : tableName;
        TableRef tempTable = new TableRef(quotedName);
        String qualified = this.qualifiedName(tempTable);
        String quotedQualified = this.command.isQuoted() ? TextUtil.quote(qualified) : qualified;
        // A failed drop is only logged at level 2. Creation is still attempted, and it fails there
        // if the table really remains.
        if (dropExisting) {
            String dropSql = TextUtil.format("DROP TABLE IF EXISTS {0};\n", new String[]{quotedQualified});

            try {
                NameParser parser = new NameParser(dropSql, (SqlNode)null, StatementType.UNKNOWN);
                Command dropCommand = new Command(parser, 1);
                this.execute(dropCommand, (ItemList)null, 0);
            } catch (Exception dropError) {
                this.logMessage(2, "Unable to drop the temp table[{0}], error: {1}", new String[]{quotedName, TextUtil.describe(dropError)});
            }
        }

        try {
            // Column metadata comes from the source table. A null or empty result is treated as an
            // error, because a table cannot be created without columns.
            ColumnInfo3[] columns = this.getColumns(source.getSchema(), source.getTable(), source.getName());
            if (columns != null && columns.length >= 1) {
                SqlTableOps.createTable(this, tempTable, columns, "LOCAL TEMP", (String)null);
                return tempTable;
            } else {
                throw new Exception("Lack of the column information.");
            }
        } catch (Exception createError) {
            // Wraps both the missing-columns case and any creation error, naming the temp table
            // and the underlying message.
            throw MessageFormatter2.create(this.getProductName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[]{tempTable == null ? "" : tempTable.getBareName(), TextUtil.describe(createError)});
        }
    }

    @Override
    protected String getProductName() {
        return "PostgreSQL";
    }

    /**
     * Loads the driver class by its fixed name. The url, driverClass and properties arguments are
     * not consulted.
     */
    @Override
    protected DriverLoader loadDriver(String url, String driverClass, HashMap<String, String> properties) throws Exception {
        return DriverLoader.load("cdata.jdbc.postgresql.PostgreSQLDriver");
    }

    /**
     * The slot name is read from the logicalreplicationslot setting on first call only. Later
     * calls return the same helper even if the setting changes.
     */
    @Override
    public SchemaHelper getReplicationHelper() {
        if (this.replicationSlot == null) {
            String slotName = this.settings.getString("logicalreplicationslot");
            this.replicationSlot = new ReplicationSlotHelper(this, slotName, this.settings);
        }

        return this.replicationSlot;
    }

    /**
     * The base initialization must run first so that this.connection exists before its catalog is
     * read.
     */
    @Override
    protected void initConnection(boolean reconnect) throws Exception {
        super.initConnection(reconnect);
        this.catalogName = this.connection.getCatalog();
        // A null or empty database name aborts initialization, since every catalog-related answer
        // depends on it.
        if (TextUtil.isEmpty(this.catalogName)) {
            throw this.createError("The database name is empty.");
        } else {
            this.mergeMode = false;
        }
    }

    /**
     * Installs the INDEXOF rewriter, with both expression and column rewriting enabled.
     */
    @Override
    protected QueryInterceptor createInterceptor() {
        return new PostgreSqlDataAccess.FunctionRewriter(this, true, true);
    }

    /**
     * The cursor is not read; the catalog name cached at connection time is returned.
     */
    @Override
    protected String resolveCatalog(ResultCursor cursor) throws Exception {
        return this.catalogName;
    }

    @Override
    protected String resolveSchema(ResultCursor cursor) throws Exception {
        return this.catalogName;
    }

    @Override
    protected String resolveTable(ResultCursor cursor) throws Exception {
        return this.catalogName;
    }

    @Override
    protected void configureStatement(Statement statement, int timeout) throws Exception {
    }

    @Override
    protected String buildConnectionUrl(HashMap<String, String> properties) throws Exception {
        StringBuffer buffer = new StringBuffer();
        String value = properties.get("host");
        if (value != null && value.length() > 0) {
            buffer.append("jdbc:postgresql://").append(value).append(":");
            // The port is checked only after a host is present. A missing host reports the server
            // error first, and a present host with a missing port reports the port error.
            if ((value = properties.get("port")) != null && value.length() > 0) {
                buffer.append(value).append("/");
                // The "?" separator is appended only together with a database name. The user and
                // password parts follow it directly.
                if ((value = properties.get("database")) != null && value.length() > 0) {
                    buffer.append(value).append("?");
                }

                if ((value = properties.get("userid")) != null && value.length() > 0) {
                    buffer.append("user=").append(value).append("&");
                }

                if ((value = properties.get("password")) != null && value.length() > 0) {
                    buffer.append("password=").append(value);
                }

                return buffer.toString();
            } else {
                throw new SqlException("PostgreSQL", "To connect please provide a value for port.");
            }
        } else {
            throw new SqlException("PostgreSQL", "You must provide a server to connect.");
        }
    }

    /**
     * The list argument is not used; the call forwards to the five-argument overload with a null
     * final value.
     */
    @Override
    protected ColumnInfo3 getColumnInfo(ResultCursor cursor, List<String> list, String ordinal, String typeText, String isNullable) throws Exception {
        return this.getColumnInfo(cursor, ordinal, typeText, isNullable, (String)null);
    }

    /**
     * Builds a MAX query over one column of the qualified table.
     */
    @Override
    protected String buildMaxQuery(String column, String catalog, String schema, String table) throws Exception {
        String tableName = this.qualifiedName(new TableRef(catalog, schema, table));
        tableName = this.command.isQuoted() ? TextUtil.quote(tableName) : tableName;
        String columnName = this.command.isQuoted() ? TextUtil.quote(column) : column;
        // The column placeholder is wrapped in double quotes inside MAX but reused bare as the
        // result alias. For column amount and table T this gives SELECT MAX("amount") AS amount
        // FROM T.
        String template = "SELECT MAX(\"{0}\") AS {1} FROM {2}";
        String query = TextUtil.format(template, new String[]{columnName, columnName, tableName});
        return query;
    }

    /**
     * The cast requires the base implementation to return a CacheTableWriter. Any other subtype
     * raises ClassCastException.
     */
    @Override
    protected BulkTransfer createBulkTransfer() {
        return (CacheTableWriter)super.createBulkTransfer();
    }

    /**
     * Date values are rebuilt before the base conversion runs. Non-Boolean values bound to BOOLEAN
     * columns are decided here and never reach the base.
     */
    @Override
    protected Object convertValue(Object value, int sqlType, int scale) throws Exception {
        if (value instanceof DateCalculator) {
            DateCalculator dateValue = (DateCalculator)value;
            // Type 2 date values are converted without a calendar. All other types are converted
            // with this instance's calendar.
            value = dateValue.getType() == 2 ? this.convert(dateValue) : this.convert(dateValue, this.calendar);
        } else if (value != null && sqlType == java.sql.Types.BOOLEAN && !(value instanceof Boolean)) {
            // Object.equals with an autoboxed Integer means only an Integer 1 gives true. A Long
            // 1, a String "1" or any other value gives false.
            return value.equals(1);
        }

        return super.convertValue(value, sqlType, scale);
    }

    @Override
    protected Object readValue(ResultSet resultSet, int index, int sqlType) throws Exception {
        // TIMESTAMP values are read with this instance's calendar; other types go to the base
        // reader.
        return sqlType == java.sql.Types.TIMESTAMP ? this.readValue(resultSet, index, this.calendar) : super.readValue(resultSet, index, sqlType);
    }

    /**
     * True for non-empty text that contains either "postgresql" or the driver class name; empty or
     * null text is false.
     */
    public static boolean isPostgreSqlUrl(String text) {
        return !TextUtil.isEmpty(text) && (TextUtil.containsText(text, "postgresql") || TextUtil.containsText(text, "cdata.jdbc.postgresql.PostgreSQLDriver"));
    }

    /**
     * BIT columns are treated as BOOLEAN and REAL as DOUBLE. Every other type is mapped by the
     * base class.
     */
    @Override
    protected int mapType(int sqlType) {
        if (sqlType == java.sql.Types.BIT) {
            return java.sql.Types.BOOLEAN;
        } else {
            return sqlType == java.sql.Types.REAL ? java.sql.Types.DOUBLE : super.mapType(sqlType);
        }
    }

    /**
     * Each entry describes one PostgreSQL column type. Its dataType is the matching java.sql.Types
     * code, apart from uuid, and createFormat fills {0} and {1} with the parameters named in
     * createParams.
     */
    @Override
    protected Vector getTypeInfo() {
        Vector types = new Vector();
        TypeInfo varcharType = new TypeInfo();
        varcharType.name = "varchar";
        varcharType.dataType = 12;
        varcharType.columnSize = 4000;
        varcharType.createFormat = "varchar({0})";
        varcharType.createParams = "length";
        varcharType.jdbcTypeName = "VARCHAR";
        // varchar and text share VARCHAR (12). Only text is marked bestMatch, so varchar(n) serves
        // as the alternative sized form with a 4000 default size.
        varcharType.bestMatch = false;
        varcharType.autoSized = true;
        varcharType.defaultPrecision = null;
        varcharType.defaultScale = null;
        types.add(varcharType);
        TypeInfo textType = new TypeInfo();
        textType.name = "text";
        textType.dataType = 12;
        textType.columnSize = 2147483647;
        textType.createFormat = "text";
        textType.createParams = null;
        textType.jdbcTypeName = "VARCHAR";
        textType.bestMatch = true;
        textType.autoSized = true;
        textType.defaultPrecision = null;
        textType.defaultScale = null;
        types.add(textType);
        TypeInfo booleanType = new TypeInfo();
        booleanType.name = "boolean";
        // Listed as BOOLEAN (16) with the JDBC name BIT, consistent with mapType turning BIT into
        // BOOLEAN.
        booleanType.dataType = 16;
        booleanType.columnSize = 5;
        booleanType.createFormat = "boolean";
        booleanType.createParams = null;
        booleanType.jdbcTypeName = "BIT";
        booleanType.bestMatch = true;
        booleanType.autoSized = true;
        booleanType.defaultPrecision = null;
        booleanType.defaultScale = null;
        types.add(booleanType);
        TypeInfo byteaType = new TypeInfo();
        byteaType.name = "bytea";
        byteaType.dataType = -2;
        byteaType.columnSize = 2147483647;
        byteaType.createFormat = "bytea";
        byteaType.createParams = null;
        byteaType.jdbcTypeName = "BINARY";
        byteaType.bestMatch = true;
        byteaType.autoSized = true;
        byteaType.defaultPrecision = null;
        byteaType.defaultScale = null;
        types.add(byteaType);
        TypeInfo bigintType = new TypeInfo();
        bigintType.name = "bigint";
        bigintType.dataType = -5;
        bigintType.columnSize = 19;
        bigintType.createFormat = "bigint";
        bigintType.createParams = null;
        bigintType.jdbcTypeName = "BIGINT";
        bigintType.bestMatch = true;
        bigintType.autoSized = true;
        bigintType.defaultPrecision = null;
        bigintType.defaultScale = null;
        types.add(bigintType);
        TypeInfo integerType = new TypeInfo();
        integerType.name = "integer";
        integerType.dataType = 4;
        integerType.columnSize = 10;
        integerType.createFormat = "integer";
        integerType.createParams = null;
        integerType.jdbcTypeName = "INTEGER";
        integerType.bestMatch = true;
        integerType.autoSized = true;
        integerType.defaultPrecision = null;
        integerType.defaultScale = null;
        types.add(integerType);
        TypeInfo smallintType = new TypeInfo();
        smallintType.name = "smallint";
        smallintType.dataType = 5;
        smallintType.columnSize = 5;
        smallintType.createFormat = "smallint";
        smallintType.createParams = null;
        smallintType.jdbcTypeName = "SMALLINT";
        smallintType.bestMatch = true;
        smallintType.autoSized = true;
        smallintType.defaultPrecision = null;
        smallintType.defaultScale = null;
        types.add(smallintType);
        TypeInfo floatType = new TypeInfo();
        floatType.name = "float";
        floatType.dataType = 6;
        floatType.columnSize = 24;
        floatType.createFormat = "float({0})";
        floatType.createParams = "precision";
        floatType.jdbcTypeName = "FLOAT";
        floatType.bestMatch = true;
        floatType.autoSized = true;
        floatType.defaultPrecision = null;
        floatType.defaultScale = null;
        types.add(floatType);
        TypeInfo float8Type = new TypeInfo();
        float8Type.name = "float8";
        float8Type.dataType = 8;
        float8Type.columnSize = 53;
        float8Type.createFormat = "float8";
        float8Type.createParams = null;
        float8Type.jdbcTypeName = "DOUBLE";
        float8Type.bestMatch = true;
        float8Type.autoSized = true;
        float8Type.defaultPrecision = null;
        float8Type.defaultScale = null;
        types.add(float8Type);
        TypeInfo decimalType = new TypeInfo();
        decimalType.name = "decimal";
        decimalType.dataType = 3;
        // decimal alone is not auto-sized and carries defaults. Without an explicit precision and
        // scale, createFormat would yield decimal(31, 0).
        decimalType.columnSize = 31;
        decimalType.createFormat = "decimal({0}, {1})";
        decimalType.createParams = "precision, scale";
        decimalType.jdbcTypeName = "DECIMAL";
        decimalType.bestMatch = true;
        decimalType.autoSized = false;
        decimalType.defaultPrecision = "31";
        decimalType.defaultScale = "0";
        types.add(decimalType);
        TypeInfo dateType = new TypeInfo();
        dateType.name = "date";
        dateType.dataType = 91;
        dateType.columnSize = 3;
        dateType.createFormat = "date";
        dateType.createParams = null;
        dateType.jdbcTypeName = "DATE";
        dateType.bestMatch = true;
        dateType.autoSized = true;
        dateType.defaultPrecision = null;
        dateType.defaultScale = null;
        types.add(dateType);
        TypeInfo timeType = new TypeInfo();
        timeType.name = "time";
        timeType.dataType = 92;
        timeType.columnSize = 5;
        timeType.createFormat = "time";
        timeType.createParams = null;
        timeType.jdbcTypeName = "TIME";
        timeType.bestMatch = true;
        timeType.autoSized = true;
        timeType.defaultPrecision = null;
        timeType.defaultScale = null;
        types.add(timeType);
        TypeInfo timestampType = new TypeInfo();
        timestampType.name = "timestamp";
        timestampType.dataType = 93;
        timestampType.columnSize = 8;
        timestampType.createFormat = "timestamp";
        timestampType.createParams = null;
        timestampType.jdbcTypeName = "TIMESTAMP";
        timestampType.bestMatch = true;
        timestampType.autoSized = true;
        timestampType.defaultPrecision = null;
        timestampType.defaultScale = null;
        types.add(timestampType);
        TypeInfo uuidType = new TypeInfo();
        uuidType.name = "uuid";
        // 66647 is not a java.sql.Types code. It is the same value buildColumnInfos assigns to
        // uniqueidentifier columns, which ties those columns to this uuid entry.
        uuidType.dataType = 66647;
        uuidType.columnSize = 32;
        uuidType.createFormat = "uuid";
        uuidType.createParams = null;
        uuidType.jdbcTypeName = "UUID";
        uuidType.bestMatch = false;
        uuidType.autoSized = false;
        uuidType.defaultPrecision = null;
        uuidType.defaultScale = null;
        types.add(uuidType);
        return types;
    }

    @Override
    protected void bindParameter(PreparedStatement statement, int index, String name, int sqlType, Object value, int scale) throws Exception {
        super.bindParameter(statement, index, name, sqlType, value, scale);
    }

    @Override
    protected Hashtable parseParams(String text) throws Exception {
        return this.parseTypes(text);
    }

    /**
     * Parameters of kind 3 are only logged and never bound. buildProcedureCall also gives them no
     * placeholder unless they are named RETURN_VALUE.
     */
    @Override
    protected void bindProcedureParam(PreparedStatement statement, ParamInfo param, ColumnMeta2 column, int index) throws Exception {
        if (param.getKind() == 3) {
            this.log(TextUtil.format("Invoking addSPParam. Name:{0}, Value:{1}", new String[]{param.getName(), String.valueOf(param.getValue())}), 5);
        } else {
            super.bindProcedureParam(statement, param, column, index);
        }

    }

    /**
     * Wraps the call in JDBC escape braces. For parameters RETURN_VALUE (kind 1), a (kind 1) and b
     * (kind 3) on procedure p, the result is "{? = CALL p(?)}"; with no parameters it is "{CALL
     * p}".
     */
    @Override
    protected String buildProcedureCall(String procedure, ItemList params) {
        String call = null;
        String normalized = TextUtil.normalize(procedure.trim());
        // Text that already starts with "?" or "call" after normalization is taken as a complete
        // call and only wrapped in braces.
        if (!normalized.startsWith("?") && !normalized.startsWith("call")) {
            String returnPart = "";
            String argumentPart = "";
            if (params != null) {
                for(int index = 0; index < params.size(); ++index) {
                    // A RETURN_VALUE of kind 1 or 3 becomes the "? = " prefix and is skipped by
                    // the argument list.
                    if (params.get(index).getKind() == 1 || params.get(index).getKind() == 3) {
                        if (TextUtil.matches(params.get(index).getName(), "RETURN_VALUE")) {
                            returnPart = "? = ";
                            continue;
                        }
                    }

                    // Kind 3 parameters get no placeholder. A RETURN_VALUE of another kind still
                    // does, because the prefix check above only skips kinds 1 and 3.
                    if (params.get(index).getKind() != 3 || TextUtil.matches(params.get(index).getName(), "RETURN_VALUE")) {
                        argumentPart = argumentPart + "?,";
                    }
                }

                // Drops the trailing comma and adds parentheses. Zero placeholders leave
                // argumentPart empty, so no "()" is written.
                if (!TextUtil.isEmpty(argumentPart)) {
                    argumentPart = "(" + argumentPart.substring(0, argumentPart.length() - 1) + ")";
                }
            }

            call = returnPart + "CALL " + procedure + argumentPart;
        } else {
            call = procedure;
        }

        return "{" + call + "}";
    }

    /**
     * Builds one ColumnInfo per result column, using zero-based positions while JDBC metadata is
     * one-based.
     */
    @Override
    protected List<ColumnInfo> buildColumnInfos(ResultSet resultSet, SelectStatement select) throws Exception {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = resultSet.getMetaData().getColumnCount();
        List columns = new ArrayList();

        for(int index = 0; index < columnCount; ++index) {
            int column = index + 1;
            String catalog = null;

            // Any Throwable from the catalog lookup is swallowed, leaving the catalog null.
            try {
                catalog = metaData.getCatalogName(column);
            } catch (Throwable ignored) {
            }

            String schema = metaData.getSchemaName(column);
            String tableName = null;
            String tableAlias = null;
            // Table name and alias come from the parsed SELECT only when it lists exactly as many
            // columns as the result. That equality is what makes the index-for-index match valid.
            if (select != null && select.getColumns() != null && select.getColumns().size() == columnCount) {
                TableRef table = this.getRef(select, index);
                if (table != null) {
                    tableName = table.getName();
                    tableAlias = table.getAlias();
                }
            }

            // Otherwise the driver's table name is used, or "" when it is null, and the alias
            // copies the name.
            if (tableName == null) {
                tableName = metaData.getTableName(column) == null ? "" : metaData.getTableName(column);
                tableAlias = tableName;
            }

            String label = metaData.getColumnLabel(column);
            // Key status is always false here. Primary keys are reported separately by
            // getPrimaryKeys.
            boolean isKey = false;
            int sqlType = this.mapType(metaData.getColumnType(column));
            String typeName = Quoter.toTypeName(sqlType);
            // A uniqueidentifier column overrides the mapped type with UUID and code 66647,
            // matching the uuid entry in getTypeInfo.
            if (TextUtil.matches("uniqueidentifier", metaData.getColumnTypeName(column))) {
                typeName = "UUID";
                sqlType = 66647;
            }

            List attributes = new ArrayList();
            attributes.add("SystemDataType");
            attributes.add(typeName);
            // Nullable is true unless the driver reports columnNoNulls (0), so an unknown
            // nullability also counts as nullable.
            columns.add(new ColumnInfo(column - 1, catalog, schema, tableName, tableAlias, label, label, sqlType, 0, metaData.getColumnDisplaySize(column), metaData.getPrecision(column), metaData.getScale(column), false, false, false, metaData.isNullable(column) != 0, metaData.isReadOnly(column), isKey, metaData.isAutoIncrement(column), (String)null, (String)null, attributes));
        }

        return columns;
    }

    /**
     * Collects the target's column names in order and records the positions of key columns.
     * buildUpsertSql needs those positions to pick the conflict columns.
     */
    private String buildMergeStatement(TableRef source, TableRef target) throws Exception {
        ColumnInfo3[] columns = this.getColumns(target.getSchema(), target.getTable(), target.getName());
        ArrayList columnNames = new ArrayList();
        ArrayList keyPositions = new ArrayList();
        int index = 0;

        for(int count = columns.length; index < count; ++index) {
            ColumnInfo3 column = columns[index];
            columnNames.add(column.getName());
            if (column.isKey()) {
                keyPositions.add(index);
            }
        }

        int[] keyIndexes = new int[keyPositions.size()];

        for(int position = 0; position < keyIndexes.length; ++position) {
            keyIndexes[position] = (Integer)keyPositions.get(position);
        }

        // Source columns are selected under the target's column names, so the source must carry
        // the same column names.
        return this.buildUpsertSql(this.qualifiedName(target), this.qualifiedName(source), columnNames, keyIndexes);
    }

    /**
     * The UPDATE runs before the INSERT. Existing target rows are rewritten from the source first,
     * and the INSERT then adds only source rows with no key match.
     */
    private String buildUpdateInsertStatement(TableRef source, TableRef target) throws Exception {
        ColumnInfo3[] columns = this.getColumns(target.getSchema(), target.getTable(), target.getName());
        String str=this.buildUpdateSql(columns, source, target);
        String insertSql=this.buildInsertSql(columns, source, target);
        // The UPDATE text ends with ";", so the two statements form one command text.
        return str+insertSql;
    }

    /**
     * For columns id (key) and name, this gives UPDATE T AS A SET id=B.id,name=B.name FROM S AS B
     * WHERE A.id=B.id; every column, keys included, is assigned.
     */
    private String buildUpdateSql(ColumnInfo3[] columns, TableRef source, TableRef target) throws Exception {
        StringBuilder sql = new StringBuilder();
        StringBuilder condition = new StringBuilder();
        sql.append("UPDATE ").append(this.qualifiedName(target)).append(" AS A");
        sql.append(" SET ");
        int index = 0;

        for(int count = columns.length; index < count; ++index) {
            ColumnInfo3 column = columns[index];
            String name = column.getName();
            if (index != 0) {
                sql.append(",");
            }

            sql.append(this.quoteIdentifier(name)).append("=").append("B.").append(this.quoteIdentifier(name));
            // Several key columns are joined with AND, so a target row is updated only when all
            // its keys equal the source row's.
            if (column.isKey()) {
                if (condition.length() > 0) {
                    condition.append(" AND ");
                }

                condition.append("A.").append(this.quoteIdentifier(name)).append("=");
                condition.append("B.").append(this.quoteIdentifier(name));
            }
        }

        sql.append(" FROM ").append(this.qualifiedName(source)).append(" AS B");
        sql.append(" WHERE ").append(condition.toString()).append(";");
        return sql.toString();
    }

    /**
     * Inserts source rows that have no target match. The inner query is a LEFT JOIN from source to
     * target that keeps only unmatched rows, and the outer SELECT re-projects them in target
     * column order.
     */
    private String buildInsertSql(ColumnInfo3[] columns, TableRef source, TableRef target) throws Exception {
        StringBuilder sql = new StringBuilder();
        StringBuilder outerSelect = new StringBuilder();
        StringBuilder innerSelect = new StringBuilder();
        StringBuilder joinCondition = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();
        sql.append("INSERT INTO ").append(this.qualifiedName(target));
        sql.append(" (");
        outerSelect.append("SELECT ");
        innerSelect.append("SELECT ");
        int index = 0;

        for(int count = columns.length; index < count; ++index) {
            ColumnInfo3 column = columns[index];
            String name = column.getName();
            if (index != 0) {
                sql.append(",");
                outerSelect.append(",");
                innerSelect.append(",");
            }

            sql.append(this.quoteIdentifier(name));
            outerSelect.append("T." + this.quoteIdentifier(name));
            innerSelect.append("S." + this.quoteIdentifier(name));
            // For keys id and code this yields "ON S.id = D.id AND S.code = D.code" and " WHERE
            // D.id IS NULL ".
            if (column.isKey()) {
                // Testing only the first key is enough: a matched target row has D.id equal to a
                // source value, so it is non-null, and only unmatched rows have NULL there.
                if (whereClause.length() == 0) {
                    whereClause.append(" WHERE ").append("D.").append(this.quoteIdentifier(name)).append(" IS NULL ");
                }

                if (joinCondition.length() == 0) {
                    joinCondition.append(" ON ");
                    joinCondition.append("S.").append(this.quoteIdentifier(name)).append(" = ").append("D.").append(this.quoteIdentifier(name));
                } else {
                    joinCondition.append(" AND ").append("S.").append(this.quoteIdentifier(name)).append(" = ").append("D.").append(this.quoteIdentifier(name));
                }
            }
        }

        innerSelect.append(" FROM ").append(this.qualifiedName(source)).append(" AS S");
        innerSelect.append(" LEFT JOIN ").append(this.qualifiedName(target)).append(" AS D");
        innerSelect.append(joinCondition.toString());
        innerSelect.append(whereClause.toString());
        // With columns id (key) and name: INSERT INTO T (id,name) SELECT T.id,T.name FROM (SELECT
        // S.id,S.name FROM S AS S LEFT JOIN T AS D ON S.id = D.id WHERE D.id IS NULL ) AS T.
        outerSelect.append(" FROM (").append(innerSelect.toString()).append(") AS T");
        sql.append(") ").append(outerSelect.toString());
        return sql.toString();
    }

    /**
     * Builds a single upsert. For columns id (key) and name: INSERT INTO T SELECT id,name FROM S
     * ON CONFLICT (id) DO UPDATE SET id=excluded.id,name=excluded.name.
     */
    private String buildUpsertSql(String targetName, String sourceName, List<String> columnNames, int[] keyIndexes) throws Exception {
        StringBuilder keyColumns = new StringBuilder();
        StringBuilder assignments = new StringBuilder();
        StringBuilder selectColumns = new StringBuilder();

        for(int index = 0; index < keyIndexes.length; ++index) {
            if (keyColumns.length() > 0) {
                keyColumns.append(",");
            }

            keyColumns.append(this.quoteIdentifier(columnNames.get(keyIndexes[index])));
        }

        for(int index = 0; index < columnNames.size(); ++index) {
            String name = columnNames.get(index);
            if (assignments.length() > 0) {
                assignments.append(",");
                selectColumns.append(",");
            }

            // excluded is PostgreSQL's name for the row proposed for insertion, so a conflicting
            // target row takes the source row's values.
            assignments.append(this.quoteIdentifier(name)).append("=").append("excluded.").append(this.quoteIdentifier(name));
            selectColumns.append(this.quoteIdentifier(name));
        }

        String sql = "INSERT INTO " + targetName;
        sql = sql + " SELECT " + selectColumns;
        sql = sql + " FROM " + sourceName;
        // PostgreSQL accepts this conflict target only when the listed key columns are covered by
        // a unique index or constraint on the target.
        sql = sql + " ON CONFLICT (" + keyColumns + ")";
        sql = sql + " DO UPDATE SET " + assignments.toString();
        return sql;
    }

    /**
     * Replaces INDEXOF calls with STRPOS minus one, both inside expressions and in select-list
     * columns. All other nodes go to the base interceptor.
     */
    private class FunctionRewriter extends QueryInterceptor {
        public FunctionRewriter(ReplicatedAccess access, boolean rewriteExpressions, boolean rewriteColumns) {
            super(access, rewriteExpressions, rewriteColumns);
        }

        // INDEXOF is zero-based while STRPOS is one-based, hence the subtraction.
        @Override
        protected Expression rewriteExpression(Expression expression) throws Exception {
            if (expression instanceof FunctionCall) {
                FunctionCall function = (FunctionCall)expression;
                if (TextUtil.matches(function.getName(), "INDEXOF")) {
                    FunctionCall indexofExpr = new FunctionCall("STRPOS", function.getArgs(), function.getOptions(), function.getLocation(), function.getPosition());
                    // Arguments, options and source position pass through unchanged. STRPOS
                    // returning 2 yields 1, and a not-found 0 yields -1.
                    PairExpression newExpr = new PairExpression(Operator.MINUS, indexofExpr, new ColumnRef(DataType.NUMBER, "1"));
                    return newExpr;
                }
            }

            return super.rewriteExpression(expression);
        }

        @Override
        protected ColumnNode rewriteColumn(ColumnNode column) throws Exception {
            if (column instanceof FunctionCall) {
                FunctionCall function = (FunctionCall)column;
                if (TextUtil.matches(function.getName(), "INDEXOF")) {
                    FunctionCall indexofExpr = new FunctionCall("STRPOS", function.getArgs(), function.getOptions(), function.getLocation(), function.getPosition());
                    PairExpression newExpr = new PairExpression(Operator.MINUS, indexofExpr, new ColumnRef(DataType.NUMBER, "1"));
                    // In a select list the subtraction must be a ColumnNode, so the same STRPOS -
                    // 1 expression is wrapped before being returned.
                    return new WrappedExpression(newExpr);
                }
            }
            return super.rewriteColumn(column);
        }
    }
}
