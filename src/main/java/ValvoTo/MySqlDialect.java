package ValvoTo;

import java.util.List;

class MySqlDialect extends DriverLoader {
    // identifies the dialect driver name
    public static final String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";

    /**
     * Identifies the type mapper.
     */
    public static final DialectDef typeMapper = new MysqlTypeMapping();

    /**
     * Returns the JDBC driver name
     */
    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME;
    }

    /**
     * Returns the type mapper
     */
    @Override
    public DialectDef getTypeMapper() {
        return typeMapper;
    }

    /**
     * Returns what the auto-increment clause is.
     */
    @Override
    public String getAutoIncrementClause() {
        // Padded with spaces so it can be appended directly after a column name.
        return " INTEGER PRIMARY KEY AUTO_INCREMENT ";
    }

    /**
     * Returns the date type.
     */
    @Override
    public String getDateType() {
        return "date";
    }

    /**
     * MySQL supports a DATETIME value
     */
    @Override
    public String getDateTimeType() {
        return "datetime";
    }

    /**
     * Returns the time type.
     */
    @Override
    public String getTimeType() {
        return "time";
    }

    /**
     * Returns the native type representing the double value.
     */
    @Override
    public String getDoubleType() {
        return "double";
    }

    /**
     * Returns the maximum size for a table name.
     */
    @Override
    protected int getMaxTableNameLength() {
        return 64;
    }

    /**
     * Returns the maximum size for a column name.
     */
    @Override
    protected int getMaxColumnNameLength() {
        return 30;
    }

    /**
     * Returns the bigint type
     */
    @Override
    public String getBigIntType() {
        return "bigint";
    }

    /**
     * Returns the int type
     */
    @Override
    public String getIntType() {
        return "int";
    }

    /**
     * Returns the tiny int type for the dialect
     */
    @Override
    public String getTinyIntType() {
        return "tinyint";
    }

    /**
     * Returns the bit type for the dialect
     */
    @Override
    public String getBitType() {
        return "bit";
    }

    /**
     * Returns the long text type
     */
    @Override
    public String getLongTextType() {
        return "longtext";
    }

    /**
     * Returns the native string type for the given size.
     */
    @Override
    public String getVarcharType(boolean jdbcMode, int size) {
        // Outside JDBC mode, sizes over 255 map to longtext. In JDBC mode the size is always kept,
        // so 300 gives varchar(300).
        if (!jdbcMode && (size > 255))
            return "longtext";
        return "varchar(" + size + ")";
    }

    /**
     * Returns the quoting method for columns
     */
    @Override
    public String getQuoteFormat() {
        // quoteIdentifier escapes only backticks, so this format must stay backtick-based for that
        // escaping to hold.
        return "`%s`";
    }

    /**
     * Returns the sql for renaming a table
     */
    @Override
    public String getRenameTableSql(String oldTable, String newTable)
            throws Exception {
        // format the basic SQL so that we can rename the table
        StringBuilder buf = new StringBuilder();
        buf.append("ALTER TABLE ");
        // Both table names are appended exactly as given; no quoting is applied here.
        buf.append(oldTable);
        buf.append(" RENAME ");
        buf.append(newTable);
        return buf.toString();
    }

    /**
     * Creates the new instance of the MySQL dialect
     */
    @Override
    protected DriverLoader createInstance() {
        return new MySqlDialect();
    }

    /**
     * Returns if MySQL supports bulk insert.
     */
    @Override
    public boolean supportsBulkInsert() {
        return true;
    }

    /**
     * MySQL does not support sequences.
     */
    @Override
    public boolean supportsSequences() {
        return false;
    }

    /**
     * MySQL does support the auto-increment clause.
     */
    @Override
    public boolean supportsAutoIncrement() {
        return true;
    }

    /**
     * Generates the upsert SQL for the dialect.
     */
    @Override
    public String getUpsertSql(String updatedTable, String stagingTable,
                               List<String> keyColumns, int activeColumnCount[])
            throws Exception {
        // add a comma separated list of equalities for the assignment
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < keyColumns.size(); i++) {
            String name = keyColumns.get(i);

            // build it
            if (buf.length() > 0)
                buf.append(",");
            // Builds one pair per key column; keys id and code give `id`=B.`id`,`code`=B.`code`.
            buf.append(quoteColumn(name)).append("=").append("B.").append(quoteColumn(name));
        }

        // merge the SQL update by performing an insert/ select with on duplicate key update.
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(updatedTable);
        // SELECT * requires the staging table to have the same columns, in the same order, as the
        // target.
        sql.append(" SELECT * FROM ");
        sql.append(stagingTable);
        // ON DUPLICATE KEY UPDATE turns a key clash into an update of the listed columns instead
        // of an error.
        sql.append(" AS B ON DUPLICATE KEY UPDATE ");
        sql.append(buf.toString());
        return sql.toString();
    }

    /**
     * Get the version of the driver dialect.
     */
    @Override
    public String getVersion() throws Exception {
        return "4.1.0";
    }

    /**
     * Quotes an identifier, doubling any backticks it contains.
     */
    @Override
    public String quoteIdentifier(String identifier) {
        // quote the identifiers, but escape any entries so we can make sure that
        // everything is proper.
        if (!DriverUtils.isEmpty(identifier) && (identifier.indexOf('`') != -1)) {
            // Doubling stops an embedded backtick from ending the quoted name; a`b becomes `a``b`.
            identifier = DriverUtils.replaceAll(identifier, "`", "``");
        }
        // String.format renders a null identifier as the text null, giving `null`.
        return String.format(getQuoteFormat(), identifier);
    }
}
