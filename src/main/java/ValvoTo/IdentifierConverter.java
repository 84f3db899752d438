package ValvoTo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The engine behind a SqlBuilder. Each add listener writes the SQL text of its node (through
 * SqlFormatter) to the body, remove takes that text back out, and read and fetch return the text
 * without writing it. It also holds the registry of builders and converts identifiers for the
 * dialects.
 */
public class IdentifierConverter {

    /** Builders by upper-case provider name; SqlBuilder.createProvider hands out clones. */
    static final Map<String, SqlBuilder> builders = new HashMap<String, SqlBuilder>();

    static {
        builders.put("MYSQL", new DefaultSqlBuilder(new MysqlTypeMapping()));
        builders.put("SQLITE", new DefaultSqlBuilder(BatchQuery.defaultDialect()));
    }

    private final SqlBuilder owner;
    private final StringBuilder body = new StringBuilder();
    private final Set<String> tables = new LinkedHashSet<String>();
    private ParamContext paramContext;
    private String separator = " ";

    public IdentifierConverter(SqlBuilder owner) {
        this.owner = owner;
    }

    /** The name with characters an unquoted identifier cannot hold replaced by '_'; unchanged when the context quotes names. */
    public static String convert(String name, ParamContext context) {
        if (name == null || context != null && context.isQuoteNames()) return name;
        return name.replaceAll("[^A-Za-z0-9_$#]", "_");
    }

    /** The value with each closing quote doubled, ready to go between open and close. */
    public static String escape(String value, String open, String close) {
        return BatchQuery.defaultDialect().escapeIdentifier(value, open, close);
    }

    /** first: written pieces are separate statements joined by "; " instead of a space; second: empty the body and table names now. */
    public void setFlags(boolean first, boolean second) {
        separator = first ? "; " : " ";
        if (second) {
            body.setLength(0);
            tables.clear();
        }
    }

    /** SQL text of a node, value, list, join, column definition or row; records the table it names. */
    String text(Object node) {
        if (node == null) return "";
        PropertyPath p = node instanceof PropertyPath ? (PropertyPath) node : node instanceof SqlNode ? ((SqlNode) node).getParent() : null;
        if (p != null && p.getName() != null && !p.hasQuery()) tables.add(p.getName());
        if (node instanceof ReferenceNode) return quote(((ReferenceNode) node).getName());
        if (node instanceof SqlExpr[]) return "(" + join(Arrays.asList((Object[]) node), ", ") + ")";
        if (node instanceof NodeList && !((NodeList<?>) node).isEmpty() && ((NodeList<?>) node).get(0) instanceof JoinClause) return join((NodeList<?>) node, " ");
        if (node instanceof Collection) return join((Collection<?>) node, ", ");
        if (node instanceof JoinClause) {
            JoinClause j = (JoinClause) node;
            return (j.getType() == null ? "JOIN" : j.getType().getSql()) + " " + text(j.getTable())
                    + (j.getCondition() != null ? " ON " + text(j.getCondition()) : "");
        }
        if (node instanceof ColumnDef) {
            ColumnDef c = (ColumnDef) node;
            return quote(c.name) + " " + c.type + (c.size == null ? "" : "(" + c.size + (c.scale == null ? "" : "," + c.scale) + ")")
                    + (c.nullable ? "" : " NOT NULL") + (c.defaultValue == null ? "" : " DEFAULT " + c.defaultValue);
        }
        return SqlFormatter.format(node);
    }

    private String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) sb.append(sb.length() > 0 ? separator : "").append(text(o));
        return sb.toString();
    }

    /** A name quoted as the builder's dialect quotes it. */
    private String quote(String name) {
        return owner.getConfig() == null ? SqlFormatter.quoteName(name) : owner.getConfig().quoteIdentifier(name);
    }

    private void write(String text) {
        if (!text.isEmpty()) body.append(body.length() > 0 ? separator : "").append(text);
    }

    private void add(Object node) {
        write(text(node));
    }

    private void remove(Object node) {
        String t = text(node);
        int i = t.isEmpty() ? -1 : body.lastIndexOf(t);
        if (i >= 0) body.delete(i >= separator.length() && body.substring(0, i).endsWith(separator) ? i - separator.length() : i, i + t.length());
    }

    /** The node's text with the parameter marker of the context; a query gets limit as its row limit (on a copy). */
    String render(SqlNode node, SqlExpr limit) throws Exception {
        if (limit != null && node instanceof InsertNode) {
            node = (SqlNode) node.clone();
            ((InsertNode) node).setLimit(limit);
        }
        return marked(text(node));
    }

    /** Positional ? markers rewritten as the context's marker followed by p1, p2, ...; unchanged for a ? marker. */
    private String marked(String sql) throws Exception {
        String marker = paramContext == null ? "?" : paramContext.getParameterMarker();
        if ("?".equals(marker)) return sql;
        StringBuilder sb = new StringBuilder(sql);
        List<Token> tokens = SqlFormatter.tokenize(sql);
        int n = (int) tokens.stream().filter(t -> t.kind == Token.SYMBOL && t.text.equals("?")).count();
        for (int i = tokens.size() - 1; i >= 0; i--) {
            Token t = tokens.get(i);
            if (t.kind == Token.SYMBOL && t.text.equals("?")) sb.replace(t.offset, t.offset + 1, marker + "p" + n--);
        }
        return sb.toString();
    }

    public void addTableRefsListener(NodeList<TableRef> tables) { add(tables); }

    public void addCallback(SelectStatement statement) throws Exception { add(statement); }

    public void addInsertStatementListener(InsertStatement statement) throws Exception { add(statement); }

    public void addReferenceNodeListener(ReferenceNode node) throws Exception { add(node); }

    public void addUpdateStatementListener(UpdateStatement statement) throws Exception { add(statement); }

    public void addCreateIndexListener(CreateIndexStatement statement) throws Exception { add(statement); }

    public void addDropIndexListener(DropIndexStatement statement) throws Exception { add(statement); }

    public void addSelectNode2Listener(SelectNode2 node) throws Exception { add(node); }

    public void addSqlQueryListener(SqlQuery query) throws Exception { add(query); }

    public void addDropTableListener(DropTableStatement statement) throws Exception { add(statement); }

    public void addCreateTableListener(CreateTableStatement statement) throws Exception { add(statement); }

    public void addAlterTableListener(AlterTableStatement statement) throws Exception { add(statement); }

    public void addSelectNodeListener(SelectNode node) throws Exception { add(node); }

    public void addDeleteListener(DeleteStatement statement) throws Exception { add(statement); }

    public void addCreateViewListener(CreateViewStatement statement) throws Exception { add(statement); }

    public void removeCallback(SelectStatement statement) throws Exception { remove(statement); }

    public void addPlanListener(Plan plan) throws Exception { add(plan); }

    /** left = right, as in SET lists. */
    public void addExprPair(SqlExpr left, SqlExpr right) throws Exception {
        write(text(left) + " = " + text(right));
    }

    public void removeExprListener(NodeList<SqlExpr> exprs) throws Exception { remove(exprs); }

    public void addConditionListener(ConditionExpr condition) throws Exception { add(condition); }

    public void addOrderItemsListener(NodeList<OrderItem> items) throws Exception { add(items); }

    public void removeConditionListener(ConditionExpr condition) throws Exception { remove(condition); }

    public void addColumnsListener(NodeList<ColumnExpression> columns) throws Exception { add(columns); }

    /** The columns as a parenthesized name list, as after INSERT INTO table. */
    public void addColumnsHandler(NodeList<ColumnExpression> columns) throws Exception {
        write("(" + text(columns) + ")");
    }

    public void addColumnDefsListener(NodeList<ColumnDef> columns) throws Exception { add(columns); }

    public void removeColumnsListener(NodeList<ColumnExpression> columns) throws Exception { remove(columns); }

    public void addExprArrayListener(NodeList<SqlExpr[]> rows) throws Exception { add(rows); }

    public void removeTableRefsListener(NodeList<TableRef> tables) throws Exception { remove(tables); }

    public void addTableRef(TableRef table) throws Exception { add(table); }

    public void addJoinInfoListener(NodeList<JoinInfo> joins) throws Exception { add(joins); }

    public void setParamContext(ParamContext context) { this.paramContext = context; }

    public ParamContext getParamContext() { return paramContext; }

    public String fetchColumns(NodeList<ColumnExpression> columns) throws Exception { return text(columns); }

    public String readCondition(ConditionExpr condition) throws Exception { return text(condition); }

    public String readExpr(SqlExpr expr) throws Exception { return text(expr); }

    public String readTableRef(TableRef table) throws Exception { return text(table); }

    public String readJoinLink(JoinLink link) throws Exception { return text(link.getTable()); }

    public String fetchOrderItems(NodeList<OrderItem> items) throws Exception { return text(items); }

    public String fetchExprs(NodeList<SqlExpr> exprs) throws Exception { return text(exprs); }

    /** Everything written so far, with the context's parameter marker. */
    public String getBody() throws Exception { return marked(body.toString()); }

    public String readSelect(SelectStatement statement) throws Exception { return text(statement); }

    public String[] getTableNames() { return tables.toArray(new String[0]); }
}
