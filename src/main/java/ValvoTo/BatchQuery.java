package ValvoTo;

/**
 * One SQL command: its text, the statement parsed from it and its kind.
 */
public class BatchQuery implements Copyable {

    private static final DialectDef DEFAULT_DIALECT = new DialectDef();

    private final String sql;
    private SqlNode statement;
    private final QueryType queryType;
    private String defaultSchema;

    public BatchQuery(String sql, Plan statement, QueryType type) {
        this.sql = sql;
        this.statement = (SqlNode) statement;
        this.queryType = type == null ? QueryType.of(this.statement) : type;
    }

    public BatchQuery(String sql, Plan statement, StatementType type) {
        this(sql, statement, type == null ? null : type.name().matches("SELECT|INSERT|UPDATE|DELETE|UNPARSED")
                ? QueryType.valueOf(type.name()) : QueryType.UNKNOWN);
    }

    /** A command for a statement built in code; its text is the statement written as SQL. */
    public BatchQuery(SqlNode statement) {
        this.statement = statement;
        this.sql = statement == null ? null : statement.toString();
        this.queryType = QueryType.of(statement);
    }

    /** Parses the text into a command; a syntax error is thrown as the parser reports it. */
    public static BatchQuery parse(String sql) throws Exception {
        SqlNode node = SqlParser.parse(sql);
        BatchQuery q = new BatchQuery(node);
        return new BatchQuery(sql, q);
    }

    public static BatchQuery of(String sql) throws Exception {
        return parse(sql);
    }

    /** The command of a statement parsed elsewhere: its text, node and kind. */
    public static BatchQuery of(NameParser parsed) {
        return new BatchQuery(parsed.getSql(), new BatchQuery(parsed.getSqlNode()));
    }

    private BatchQuery(String sql, BatchQuery parsed) {
        this.sql = sql;
        this.statement = parsed.statement;
        this.queryType = parsed.queryType;
    }

    public static DialectDef defaultDialect() {
        return DEFAULT_DIALECT;
    }

    public String getSql() {
        return sql;
    }

    /** The parsed statement as a query plan, null when it is not a query. */
    public Plan getStatement() {
        return statement instanceof Plan ? (Plan) statement : null;
    }

    public SqlNode getNode() {
        return statement;
    }

    public void setNode(SqlNode statement) {
        this.statement = statement;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public QueryType getType() {
        return queryType;
    }

    public Plan getPlan() {
        return getStatement();
    }

    /** True when there is no SQL text to run. */
    public boolean isEmpty() {
        return sql == null || sql.trim().isEmpty();
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(String schema) {
        this.defaultSchema = schema;
    }

    @Override
    public Object clone() {
        BatchQuery q = new BatchQuery(sql, this);
        q.statement = statement == null ? null : (SqlNode) statement.clone();
        q.defaultSchema = defaultSchema;
        return q;
    }

    @Override
    public String toString() {
        return sql;
    }
}
