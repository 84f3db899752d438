package ValvoTo;

/**
 * Writes SQL text of statements for a dialect, and the XML description of a table's columns.
 * The type parameter is the connection the builder works for.
 */
public class QueryBuilder<C> {
    private final DialectDef dialect;
    private final StringBuilder sql = new StringBuilder();
    private CreateTableStatement createTable;
    private TableRef table;
    private NodeList<ChangeFilter> columns;

    protected QueryBuilder(DialectDef dialect) {
        this.dialect = dialect;
    }

    public static QueryBuilder createDefault() {
        return new QueryBuilder(null);
    }

    public static QueryBuilder forDialect(DialectDef dialect) {
        return new QueryBuilder(dialect);
    }

    public DialectDef getDialect() { return dialect; }

    /** Appends the statement's SQL. */
    public void write(SqlNode node) throws Exception {
        if (sql.length() > 0) sql.append(' ');
        sql.append(DatabaseProvider.createDefault().generate(node));
    }

    public String getSql() { return sql.toString(); }

    public void addCreateTableListener(CreateTableStatement statement) { this.createTable = statement; }

    public void addTable(TableRef table) { this.table = table; }

    public void addColumnListener(NodeList<ChangeFilter> columns) { this.columns = columns; }

    /** The table and its columns as XML: name, data type, size, precision, scale and nullability. */
    public String getBody() {
        StringBuilder x = new StringBuilder("<table");
        if (table != null) attr(x, "name", table.getName());
        x.append('>');
        if (columns != null) for (ChangeFilter c : columns) {
            x.append("<column");
            attr(x, "name", c.name);
            attr(x, "dataType", c.dataType != null ? c.dataType : c.type);
            attr(x, "size", c.size);
            attr(x, "precision", c.precision);
            attr(x, "scale", String.valueOf(c.scale));
            attr(x, "nullable", String.valueOf(c.nullable));
            x.append("/>");
        }
        return x.append("</table>").toString();
    }

    private static void attr(StringBuilder x, String name, String value) {
        if (value == null) return;
        x.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
    }
}
