package ValvoTo;

/**
 * A statement: its SQL text, its parsed node and its kind. parse() reads the text with SqlParser;
 * a node given without text is written as SQL with SqlFormatter.
 */
public class NameParser {

    private final String sql;
    private final SqlNode node;
    private final StatementType type;

    public NameParser(String sql, SqlNode node, StatementType type) {
        this.sql = sql != null ? sql : node != null ? SqlFormatter.format(node) : null;
        this.node = node;
        this.type = type;
    }

    public NameParser(SqlNode node) {
        this(null, node, typeOf(node));
    }

    /**
     * Parses the statement; syntax errors are thrown as SqlException, which the signature leaves
     * out so that fixed statement texts need no handler.
     */
    public static NameParser parse(String sql) {
        try {
            SqlNode node = new SqlParser(sql).parseStatement();
            return new NameParser(sql, node, typeOf(node));
        } catch (Exception e) {
            throw NameParser.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }

    public static NameParser fromSql(String sql) throws Exception {
        return parse(sql);
    }

    private static StatementType typeOf(SqlNode node) {
        if (node == null) return StatementType.UNPARSED;
        if (!node.getNames().isEmpty() && "CACHE".equals(node.getNames().get(0))) return StatementType.CACHE;
        if (node instanceof InsertNode) return StatementType.SELECT;
        if (node instanceof InsertStatement) return StatementType.INSERT;
        if (node instanceof UpdateStatement) return StatementType.UPDATE;
        if (node instanceof DeleteStatement) return StatementType.DELETE;
        return StatementType.UNKNOWN;
    }

    public String getSql() { return sql; }

    public String getText() { return sql; }

    public SqlNode getSqlNode() { return node; }

    public SqlNode getStatement() { return node; }

    public StatementType getStatementType() { return type; }

    /** The query of a SELECT or UNION, or null. */
    public InsertNode getQuery() { return node instanceof InsertNode ? (InsertNode) node : null; }

    public InsertNode getInsertNode() { return getQuery(); }

    /** The parsed node when the planner can take it, else null. */
    public PlanNode getPlanNode() { return node instanceof PlanNode ? (PlanNode) node : null; }

    /** The INSERT, UPDATE or DELETE whose table getParent() names, else null. */
    public SqlNode getTargetTable() {
        return (node instanceof InsertStatement || node instanceof UpdateStatement || node instanceof DeleteStatement)
                && node.getParent() != null ? node : null;
    }

    /** True for text kept as a procedure call (UNPARSED); a SELECT text without a node runs as written. */
    public boolean isUnparsed() { return type == StatementType.UNPARSED; }

    public SelectQuery getSelect() { return node instanceof SelectQuery ? (SelectQuery) node : null; }

    public InsertStatement getInsert() { return node instanceof InsertStatement ? (InsertStatement) node : null; }

    public UpdateStatement getUpdate() { return node instanceof UpdateStatement ? (UpdateStatement) node : null; }

    public DeleteStatement getDelete() { return node instanceof DeleteStatement ? (DeleteStatement) node : null; }

    public CreateTableStatement getCreate() { return node instanceof CreateTableStatement ? (CreateTableStatement) node : null; }

    public DropTableStatement getDrop() { return node instanceof DropTableStatement ? (DropTableStatement) node : null; }

    @Override
    public String toString() { return sql; }

    private ReplicateCommand request;

    /**
     * What a REPLICATE statement asks for, or null for other statements. "REPLICATE t" copies the
     * table t; "REPLICATE t SELECT ..." fills t from the query.
     */
    public ReplicateCommand getRequest() {
        if (request != null || node == null) return request;
        if (node instanceof ReplicateCommand) return request = (ReplicateCommand) node;
        NodeList<String> names = node.getNames();
        if (names.isEmpty() || !"REPLICATE".equals(names.get(0))) return null;
        ReplicateCommand r = new ReplicateCommand(node.getDatabase());
        String target = names.size() > 1 ? names.get(1) : null;
        if (target != null && sql != null && !sql.toUpperCase().matches("(?s).*\\bSELECT\\b.*")) {
            r.setTable(node.getParent());
        } else {
            SqlNode query = (SqlNode) node.clone();
            query.getNames().clear();
            query.setLabel(null);
            r.setQuery(query);
            String[] parts = target == null ? null : target.split("\\.");
            r.setTable(target == null ? query.getParent()
                    : parts.length == 3 ? new PropertyPath(parts[0], parts[1], parts[2])
                    : parts.length == 2 ? new PropertyPath((String) null, parts[0], parts[1]) : new PropertyPath(target));
        }
        return request = r;
    }

    /** The optimizer hints of the statement text (a comment opening with a plus sign). */
    public Hints getHints() {
        return new Hints(sql);
    }

    /** Hints given in a comment that opens with a plus sign, e.g. SKIP_DELETED. */
    public static final class Hints {
        private final String text;

        Hints(String sql) {
            java.util.regex.Matcher m = sql == null ? null : java.util.regex.Pattern.compile("(?s)/\\*\\+(.*?)\\*/").matcher(sql);
            StringBuilder b = new StringBuilder();
            while (m != null && m.find()) b.append(' ').append(m.group(1).toUpperCase()).append(' ');
            this.text = b.toString();
        }

        public boolean isSkipDeleted() {
            return text.matches("(?s).*[\\s,]SKIP_DELETED[\\s,(].*");
        }
    }

    /** The statement as a query plan, or null when it is not a query. */
    public Plan getPlan() { return node instanceof Plan ? (Plan) node : null; }

    private SqlQuery parsedQuery;

    /**
     * The statement as a CACHE command: the cache table and the query whose rows fill it (a SELECT
     * becomes a TableQueryNode). Null when the statement is no CACHE or REPLICATE statement.
     */
    public SqlQuery getParsedQuery() {
        if (parsedQuery != null || node == null) return parsedQuery;
        if (node instanceof SqlQuery) return parsedQuery = (SqlQuery) node;
        NodeList<String> names = node.getNames();
        if (names.isEmpty() || !("CACHE".equals(names.get(0)) || "REPLICATE".equals(names.get(0)))) return null;
        SqlNode query = node instanceof SelectStatement2 ? new TableQueryNode((SelectStatement2) node) : (SqlNode) node.clone();
        query.getNames().clear();
        query.setLabel(null);
        String target = names.size() > 1 ? names.get(1) : null;
        String[] parts = target == null ? null : target.split("\\.");
        SqlQuery q = new SqlQuery(node.getDatabase());
        q.setTable(target == null ? query.getParent()
                : parts.length == 3 ? new PropertyPath(parts[0], parts[1], parts[2])
                : parts.length == 2 ? new PropertyPath((String) null, parts[0], parts[1]) : new PropertyPath(target));
        q.setSelect(query);
        return parsedQuery = q;
    }

    /** The UPDATE as the engine runs it (UpdateCommand), or null for other statements. */
    public SelectNode getSelectNode() { return node instanceof SelectNode ? (SelectNode) node : null; }

    /** The statement's top node. */
    public SqlNode getRootNode() { return node; }



    /** Normalizes the parsed statement for the connection's capabilities. */
    public static void normalize(NameParser parser, ConnectionContext2 connection, PropertyBag capabilities) throws Exception {
        QueryRewriter.normalize(parser.getSqlNode(), capabilities);
    }
}
