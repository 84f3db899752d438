package ValvoTo;

/**
 * A system table of table metadata (for example TABLE_CONSTRAINTS) read from the data contexts
 * of the schemas: the schema and table that the query asks for (empty for all), the most rows it
 * wants, and a listener for the failures that a scan passes over.
 */
abstract class TableMetadataBase {
    /** Receives the failures that a scan passes over. */
    interface WarningListener {
        void warn(int level, String source, String message);
    }

    protected final SchemaEntries schemas;
    protected final ColumnInfo3[] context;
    protected String schemaPattern;
    protected String tablePattern;
    protected int options;
    protected WarningListener listener;
    protected String source = getClass().getSimpleName();

    protected TableMetadataBase(SchemaEntries entries, ColumnInfo3[] columns) throws Exception {
        if (entries == null) throw new SqlException("SystemTable", "The schemas are required.");
        this.schemas = entries;
        this.context = columns;
    }

    /** Restricts the scan to a schema and a table; null or empty takes all. maxRows 0 takes all rows. */
    public void setFilter(String schema, String table, int maxRows) {
        this.schemaPattern = schema;
        this.tablePattern = table;
        this.options = maxRows;
    }

    public void setListener(WarningListener listener) { this.listener = listener; }

    public abstract DataSet queryRows() throws Exception;
}
