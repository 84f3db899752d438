package ValvoTo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small checks and parsing steps shared by the statement classes: what an expression is (a
 * literal, a parameter, a column reference, an aggregate) and reading names, lists and
 * expressions from a token reader through SqlParser.
 */
public final class LiteralCheck {
    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX",
            "GROUP_CONCAT", "BIT_OR", "BIT_XOR", "BIT_AND", "VARIANCE", "STDDEV"));

    private LiteralCheck() {
    }

    private interface ParserStep<T> {
        T run(SqlParser p) throws Exception;
    }

    /** Runs step on a parser at the reader's position and moves the reader past what it read. */
    private static <T> T parse(SqlFormatter reader, DialectDef dialect, ParserStep<T> step) throws Exception {
        if (reader instanceof SqlParser) {
            return step.run((SqlParser) reader);
        }
        SqlParser p = dialect == null ? new SqlParser(reader.getSql()) : new SqlParser(reader.getSql(), dialect);
        p.setPosition(reader.position());
        T result = step.run(p);
        reader.setPosition(p.position());
        return result;
    }

    // ---- what an expression is ----

    /** A constant expression (a literal). */
    public static boolean isLiteral(SqlExpr e) {
        return e != null && e.getConstantValue() != null;
    }

    /** Literal text: a quoted string, a number, or NULL, TRUE or FALSE. */
    public static boolean isLiteral(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        return s.charAt(0) == '\'' || s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")
                || s.equalsIgnoreCase("NULL") || s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("FALSE");
    }

    /** A reference to a statement parameter: ?, @name or :name. */
    public static boolean isParameterRef(SqlExpr e) {
        String n = e instanceof ColumnRef ? ((ColumnRef) e).getName() : null;
        return n != null && !n.isEmpty() && (n.equals("?") || n.charAt(0) == '@' || n.charAt(0) == ':');
    }

    public static boolean isColumnRef(SqlExpr e) {
        return e instanceof ColumnRef;
    }

    public static boolean hasValue(String s) {
        return !StringUtil.isEmpty(s);
    }

    /** A query with GROUP BY, HAVING or an aggregate function among its columns. */
    public static boolean isAggregate(SelectStatement2 s) {
        if ((s.getGroupBy() != null && !s.getGroupBy().isEmpty()) || s.isGroupByAll() || s.getHaving() != null) {
            return true;
        }
        if (s.getColumns() != null) {
            for (ColumnNode c : s.getColumns()) {
                if (isAggregate(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAggregate(Object e) {
        if (e instanceof ColumnNode && ((ColumnNode) e).isAggregate()) {
            return true;
        }
        if (e instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) e;
            if (f.getOverClause() == null && f.getName() != null && AGGREGATES.contains(f.getName().toUpperCase(java.util.Locale.ROOT))) {
                return true;
            }
            for (Expression arg : f.getArgs()) {
                if (isAggregate(arg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds the joins chained from path (each join's table and the joins that follow it) to joins. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void collectJoins(List joins, PropertyPath path) {
        for (PropertyPath p = path; p != null && p.getHandler() != null; p = p.getHandler().getPath()) {
            joins.add(p.getHandler());
        }
    }

    // ---- parsing ----

    /** A name of up to three dotted parts as {catalog, schema, name}. */
    public static String[] splitTableName(SqlFormatter reader) throws Exception {
        return parse(reader, null, SqlParser::parseObjectName);
    }

    public static String[] parseName(SqlFormatter reader, DialectDef dialect) throws Exception {
        return parse(reader, dialect, SqlParser::parseObjectName);
    }

    public static TableRef parseTableRef(SqlFormatter reader, DialectDef dialect) throws Exception {
        String[] n = parseName(reader, dialect);
        return new TableRef(n[0], n[1], n[2]);
    }

    public static Expression parseExpression(SqlFormatter reader, SqlNode owner) throws Exception {
        return parse(reader, owner == null ? null : owner.getDatabase(), SqlParser::parseExpression);
    }

    /** Column names separated by commas, up to (not including) the closing parenthesis. */
    public static NodeList<ColumnNode> parseList(SqlFormatter reader, SqlNode owner) throws Exception {
        return parse(reader, owner == null ? null : owner.getDatabase(), p -> {
            NodeList<ColumnNode> list = new NodeList<>();
            do {
                String[] n = p.parseObjectName();
                list.add(new ColumnRef(n[1] == null ? null : new TableRef(n[1]), n[2]));
            } while (p.skipKeyword(","));
            return list;
        });
    }

    /**
     * Skips a (dotted) name. A quoted part must use one of the quote characters given, so
     * "CREATE TABLE `t`" passes for MySQL and fails for a dialect quoting with double quotes.
     */
    public static void skipIdentifier(SqlFormatter reader, Object quoteChars) throws Exception {
        Token first = reader.peek();
        String quotes = quoteChars == null ? "" : String.valueOf(quoteChars);
        if (first.kind == Token.QUOTED && quotes.indexOf(first.raw.charAt(0)) < 0) {
            throw reader.error("The name " + first.raw + " is not quoted with " + quotes + ".");
        }
        splitTableName(reader);
    }

    /** A reference statement is a keyword and a name, with nothing after the name. */
    public static void check(ReferenceNode node, SqlFormatter sql) throws SqlException {
        if (StringUtil.isEmpty(node.getName())) {
            throw sql.error("A name is expected.");
        }
        sql.skipKeyword(";");
        if (!sql.isEnd()) {
            throw sql.error("Unexpected text after " + node.getName() + ": '" + sql.peek() + "'.");
        }
    }
}
