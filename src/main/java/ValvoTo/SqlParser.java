/*
 * Turns SQL text into a tree of statement, query and expression nodes by recursive descent over
 * the token stream inherited from SqlFormatter (peek, next, expect, skipKeyword, error).
 * parseStatement picks a statement parser from the first token. Queries go through parseQuery,
 * parseQueryTerm and parseSelect, and expressions run down a precedence ladder from
 * parseExpression to parsePrimary. The only shared state is the token position, so each method
 * must be called where its construct begins and leaves the position just past it. Clauses the
 * parser does not model, such as CAST types, window frames and ALTER actions, are copied as raw
 * source text between token offsets. The optional dialect is handed to the statement nodes built
 * here.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads SQL statements into nodes: SELECT (joins, subqueries, GROUP BY, HAVING, ORDER BY, LIMIT,
 * UNION), INSERT, REPLACE, UPDATE, DELETE, CREATE/DROP/ALTER/RENAME TABLE, CREATE DATABASE, MERGE,
 * CALL/EXEC, CACHE, REPLICATE and LOADFOLDER. Syntax errors are SqlExceptions from error().
 */
public class SqlParser extends SqlFormatter {

    /**
     * Words that cannot stand as a bare column or an implicit alias. They are stored upper case,
     * so isReserved upper-cases its argument before the lookup.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(("SELECT FROM WHERE GROUP HAVING ORDER LIMIT UNION "
            + "JOIN INNER LEFT RIGHT FULL OUTER CROSS NATURAL STRAIGHT_JOIN ON USING AS AND OR NOT XOR IN IS LIKE BETWEEN EXISTS "
            + "INTO VALUES SET OFFSET EXCEPT INTERSECT CASE WHEN THEN ELSE END NULL BY DISTINCT ALL ANY SOME FOR WITH REGEXP RLIKE "
            + "DIV MOD ASC DESC INSERT UPDATE DELETE CREATE DROP TABLE KEY PRIMARY INDEX DEFAULT ESCAPE INTERVAL TRUE FALSE USE FORCE IGNORE").split(" ")));

    /**
     * May be null: the one-argument constructor and the static parse both pass null.
     */
    private final DialectDef dialect;

    public SqlParser(String sql) throws SqlException {
        this(sql, null);
    }

    /**
     * The parser starts at the first token of the text. Each parseX method moves the position
     * forward.
     */
    public SqlParser(String sql, DialectDef dialect) throws SqlException {
        super(sql);
        this.dialect = dialect;
    }

    /**
     * Case-insensitive: "select" and "Select" are both reserved. parsePrimary uses this to reject
     * a keyword in value position unless "(" follows it, and parseAlias uses it to refuse a
     * keyword as an implicit alias.
     */
    public static boolean isReserved(String word) {
        return RESERVED.contains(word.toUpperCase());
    }

    /** Parses the text as one statement. */
    public static SqlNode parse(String sql) throws Exception {
        // Has no dialect, so nodes built this way get null for it.
        return new SqlParser(sql).parseStatement();
    }

    /** Parses one statement; a trailing ';' is allowed. */
    public SqlNode parseStatement() throws Exception {
        // Text that is empty or holds only whitespace has no first token, so it fails here before
        // any dispatch.
        if (isEnd()) throw error("Empty statement.");
        Token t = peek();
        SqlNode node;
        // A leading "(" also starts a query, so "(SELECT 1) UNION (SELECT 2)" is read as a query.
        if (t.matches("SELECT") || t.matches("(")) node = parseQuery();
        else if (t.matches("INSERT") || t.matches("REPLACE")) node = parseInsert();
        else if (t.matches("UPDATE")) node = parseUpdate();
        else if (t.matches("DELETE")) node = parseDelete();
        else if (t.matches("CREATE")) node = parseCreate();
        else if (t.matches("DROP")) node = parseDrop();
        else if (t.matches("ALTER")) node = parseAlter();
        else if (t.matches("RENAME")) node = parseRename();
        else if (t.matches("CALL") || t.matches("EXEC") || t.matches("EXECUTE")) node = parseCall();
        else if (t.matches("CACHE") || t.matches("REPLICATE")) node = parseCacheOrReplicate();
        else if (t.matches("CHECKCACHE")) node = parseCheckCache();
        else if (t.matches("MERGE")) node = new MergeStatement(this, dialect);
        else if (t.matches("LOADFOLDER")) node = new LoadFolderStatement(this, dialect);
        else throw error("Unknown statement '" + t + "'.");
        // After the trailing ';' is skipped, any remaining token is an error, so "SELECT 1; SELECT
        // 2" fails on the second SELECT.
        skipKeyword(";");
        if (!isEnd()) throw error("Unexpected '" + peek() + "' after the statement.");
        return node;
    }

    // ---- queries ----

    /** A query with its UNIONs; ORDER BY and LIMIT after the last part apply to the whole union. */
    public InsertNode parseQuery() throws Exception {
        // parseSelect has already consumed any ORDER BY and LIMIT of this term. When the statement
        // is not a union, they stay on that single query.
        InsertNode first = parseQueryTerm();
        if (!(peek().matches("UNION") || peek().matches("EXCEPT") || peek().matches("INTERSECT"))) return first;
        UnionStatement union = new UnionStatement(dialect);
        // The first part has no operator, hence null. Each later part is stored with its operator
        // text, such as "UNION ALL" or "EXCEPT".
        union.addQuery(null, first);
        InsertNode last = first;
        while (peek().matches("UNION") || peek().matches("EXCEPT") || peek().matches("INTERSECT")) {
            String op = next().text.toUpperCase();
            // A quantifier is added to the operator after a space, giving "UNION ALL" or "UNION
            // DISTINCT"; a plain UNION stays "UNION".
            if (peek().matches("ALL") || peek().matches("DISTINCT")) op += " " + next().text.toUpperCase();
            last = parseQueryTerm();
            union.addQuery(op, last);
        }
        // The unparenthesized last SELECT parsed the trailing ORDER BY and LIMIT as its own. They
        // are moved to the union and cleared on the query. For "SELECT a FROM t UNION SELECT a
        // FROM u ORDER BY a LIMIT 5", the union gets ORDER BY a and LIMIT 5, and the second SELECT
        // keeps neither.
        if (last instanceof SelectQuery) {
            SelectQuery q = (SelectQuery) last;
            if (!q.getOrderBy().isEmpty() && !q.isParenthesized()) {
                union.setOrderBy(q.getOrderBy());
                q.setOrderBy(new NodeList<OrderItem>());
            }
            if (q.getLimit() != null && !q.isParenthesized()) {
                union.setLimit(q.getLimit());
                union.setOffset(q.getOffset());
                q.setLimit(null);
                q.setOffset(null);
            }
        }
        // When the last part was parenthesized, a trailing ORDER BY or LIMIT comes after its ")"
        // and is read here directly onto the union.
        if (union.getOrderBy().isEmpty() && peek().matches("ORDER")) union.setOrderBy(parseOrderBy());
        if (union.getLimit() == null && peek().matches("LIMIT")) parseLimit(union);
        return union;
    }

    private InsertNode parseQueryTerm() throws Exception {
        if (peek().matches("(")) {
            next();
            InsertNode q = parseQuery();
            expect(")");
            // The flag tells parseQuery that ORDER BY and LIMIT inside the parentheses belong to
            // this query alone and must not move to an enclosing union.
            if (q instanceof SelectQuery) ((SelectQuery) q).setParenthesized(true);
            return q;
        }
        return parseSelect();
    }

    private SelectQuery parseSelect() throws Exception {
        expect("SELECT");
        boolean distinct = false;
        // Select modifiers may come in any order and may repeat. Only DISTINCT and DISTINCTROW are
        // kept; ALL, SQL_CALC_FOUND_ROWS, SQL_NO_CACHE, STRAIGHT_JOIN and HIGH_PRIORITY are
        // consumed and dropped.
        while (true) {
            if (skipKeyword("DISTINCT") || skipKeyword("DISTINCTROW")) distinct = true;
            else if (!(skipKeyword("ALL") || skipKeyword("SQL_CALC_FOUND_ROWS") || skipKeyword("SQL_NO_CACHE")
                    || skipKeyword("STRAIGHT_JOIN") || skipKeyword("HIGH_PRIORITY"))) break;
        }
        NodeList<ColumnNode> cols = new NodeList<ColumnNode>();
        do {
            cols.add(parseSelectItem());
        } while (skipKeyword(","));
        NodeList<PropertyPath> tables = new NodeList<PropertyPath>();
        if (skipKeyword("FROM")) {
            do {
                tables.add(parseTableSource());
            } while (skipKeyword(","));
        }
        AbstractRowProcessor where = skipKeyword("WHERE") ? parseCondition() : null;
        NodeList<Expression> groupBy = new NodeList<Expression>();
        if (skipKeyword("GROUP")) {
            expect("BY");
            do {
                groupBy.add(parseExpression());
            } while (skipKeyword(","));
        }
        AbstractRowProcessor having = skipKeyword("HAVING") ? parseCondition() : null;
        NodeList<OrderItem> orderBy = peek().matches("ORDER") ? parseOrderBy() : new NodeList<OrderItem>();
        // A SELECT without FROM, such as "SELECT 1", uses the single-table constructor with a null
        // table rather than an empty table list.
        SelectQuery q = tables.isEmpty()
                ? new SelectQuery(cols, where, having, orderBy, groupBy, false, (PropertyPath) null, null, distinct, null, null, false, dialect)
                : new SelectQuery(cols, where, having, orderBy, groupBy, false, tables, null, distinct, null, null, false, dialect);
        // LIMIT is read after the query object exists because parseLimit sets it on the node.
        if (peek().matches("LIMIT")) parseLimit(q);
        return q;
    }

    private ColumnNode parseSelectItem() throws Exception {
        if (peek().matches("*")) {
            next();
            return new StarColumnRef();
        }
        // Both peek(1) and peek(2) must match, so "t.*" becomes a table star while "t.c" falls
        // through to the expression path.
        if (peek().isIdentifier() && peek(1).matches(".") && peek(2).matches("*")) {
            String t = next().text;
            next();
            next();
            return new StarColumnRef(new TableRef(t));
        }
        int start = peek().offset;
        Expression e = parseExpression();
        // The item's source text runs from its first token to the offset of the token after the
        // expression, trimmed. For "a + 1 AS x", text is "a + 1", and it becomes both the name and
        // the label of the ExpressionColumn.
        String text = sql.substring(start, peek().offset).trim();
        String alias = parseAlias();
        ColumnNode c;
        // A bare column reference is returned as parsed, so its own name is kept; only computed
        // expressions are wrapped with their source text.
        if (e instanceof ColumnNode) {
            c = (ColumnNode) e;
        } else {
            c = new ExpressionColumn(null, text, text, e);
        }
        if (alias != null) c.setAlias(alias);
        return c;
    }

    /** [AS] alias, or null. */
    private String parseAlias() throws SqlException {
        // After AS, a string literal is also accepted as the alias, as in AS 'total'. A keyword
        // token is accepted too when isIdentifier allows it.
        if (skipKeyword("AS")) {
            Token t = next();
            if (!(t.isIdentifier() || t.isString())) throw error("Expected an alias but found '" + t + "'.");
            return t.text;
        }
        Token t = peek();
        // PIVOT or UNPIVOT followed by "(" is left for parsePivot, so "FROM t PIVOT (...)" is not
        // read as the alias PIVOT.
        boolean pivot = (t.matches("PIVOT") || t.matches("UNPIVOT")) && peek(1).matches("(");
        // Without AS, the alias must be an unreserved plain word, a quoted identifier or a string.
        // In "FROM t x WHERE", x is taken; in "FROM t WHERE", WHERE is reserved and no alias
        // results.
        if ((t.kind == Token.IDENT && !isReserved(t.text) && !t.matches("LIMIT") && !pivot) || t.kind == Token.QUOTED || t.isString()) {
            return next().text;
        }
        return null;
    }

    private NodeList<OrderItem> parseOrderBy() throws Exception {
        expect("ORDER");
        expect("BY");
        NodeList<OrderItem> items = new NodeList<OrderItem>();
        do {
            Expression e = parseExpression();
            boolean desc = false;
            // Direction defaults to ascending. ASC is consumed but changes nothing.
            if (skipKeyword("DESC")) desc = true;
            else skipKeyword("ASC");
            items.add(new OrderItem(e, desc, null, null));
        } while (skipKeyword(","));
        return items;
    }

    private void parseLimit(InsertNode q) throws Exception {
        expect("LIMIT");
        Expression a = parsePrimary();
        // Both forms give the same node: "LIMIT 10, 20" and "LIMIT 20 OFFSET 10" each set offset
        // 10 and limit 20. Each bound is a single primary, such as a number or "?", and not an
        // arithmetic expression.
        if (skipKeyword(",")) {
            q.setOffset(a);
            q.setLimit(parsePrimary());
        } else {
            q.setLimit(a);
            if (skipKeyword("OFFSET")) q.setOffset(parsePrimary());
        }
    }

    // ---- table sources ----

    /** A table source with the joins that follow it, linked through each table's JoinClause. */
    public PropertyPath parseTableSource() throws Exception {
        // Table factors and the joins between them are collected left to right. joins.get(i) holds
        // the type, ON condition and USING list that join factors i and i+1.
        List<PropertyPath> factors = new ArrayList<PropertyPath>();
        List<Object[]> joins = new ArrayList<Object[]>();
        factors.add(parseTableFactor());
        while (true) {
            JoinType type;
            // CROSS is checked together with APPLY first, so "CROSS JOIN" still reaches the join
            // branch below.
            if (peek().matches("CROSS") && peek(1).matches("APPLY")) {
                // a CROSS APPLY of a table-valued function links it to the table before it
                next();
                next();
                PropertyPath f = factors.get(factors.size() - 1);
                // The last factor is replaced by a copy whose link chain has the APPLY function
                // appended. The factor is not joined to a new one, so the factor and join lists
                // stay the same length.
                factors.set(factors.size() - 1, new TableRef(f.getSchema(), f.getTable(), f.getName(), f.getAlias(), f.getHandler(),
                        f.getParent(), f.getQuery(), f.getContext(), appendLink(f.getPolicy(), parseApplyLink()), f.getLimit()));
                continue;
            }
            if (skipKeyword("JOIN") || skipKeyword("STRAIGHT_JOIN")) type = JoinType.INNER;
            else if (peek().matches("INNER")) { next(); expect("JOIN"); type = JoinType.INNER; }
            else if (peek().matches("CROSS")) { next(); expect("JOIN"); type = JoinType.CROSS; }
            else if (peek().matches("NATURAL")) { next(); skipKeyword("LEFT"); skipKeyword("OUTER"); expect("JOIN"); type = JoinType.NATURAL; }
            else if (peek().matches("LEFT") || peek().matches("RIGHT") || peek().matches("FULL")) {
                String w = next().text.toUpperCase();
                skipKeyword("OUTER");
                expect("JOIN");
                // FULL is the only word left when the text is neither LEFT nor RIGHT.
                type = w.equals("LEFT") ? JoinType.LEFT : w.equals("RIGHT") ? JoinType.RIGHT : JoinType.FULL;
            } else break;
            PropertyPath right = parseTableFactor();
            AbstractRowProcessor cond = null;
            NodeList<String> using = null;
            // Neither ON nor USING is required. A join without them has a null condition and a
            // null using list.
            if (skipKeyword("ON")) cond = parseCondition();
            else if (skipKeyword("USING")) {
                expect("(");
                using = new NodeList<String>();
                do {
                    using.add(next().text);
                } while (skipKeyword(","));
                expect(")");
            }
            factors.add(right);
            joins.add(new Object[] { type, cond, using });
        }
        // The chain is built from the right. For "A JOIN B ON c1 LEFT JOIN C ON c2", B is first
        // rebuilt with a LEFT clause to C on c2, and then A with an INNER clause to that rebuilt B
        // on c1. The result is A, which leads to B and then C.
        PropertyPath tail = factors.get(factors.size() - 1);
        for (int i = factors.size() - 2; i >= 0; i--) {
            Object[] j = joins.get(i);
            PropertyPath f = factors.get(i);
            JoinClause jc = new JoinClause((JoinType) j[0], tail, (AbstractRowProcessor) j[1], (NodeList<String>) j[2], null);
            // The join clause goes into the constructor slot where the CROSS APPLY copy passes
            // getHandler(). All other properties of the factor are carried over.
            tail = new TableRef(f.getSchema(), f.getTable(), f.getName(), f.getAlias(), jc, f.getParent(), f.getQuery(),
                    f.getContext(), f.getPolicy(), f.getLimit());
        }
        return tail;
    }

    /** fn(args) [AS] alias [(column type, ...)] after CROSS APPLY. */
    private JoinLink parseApplyLink() throws Exception {
        String[] name = parseObjectName();
        if (!peek().matches("(")) throw error("CROSS APPLY takes a table-valued function but found '" + peek() + "'.");
        // The middle name part becomes the function's owner, and a catalog part, if present, is
        // dropped.
        FunctionCall f = new FunctionCall(name[2], parseArguments());
        f.setOwner(name[1]);
        String alias = parseAlias();
        NodeList<ChangeFilter> columns = new NodeList<ChangeFilter>();
        // An optional column list after the alias declares the function's result columns, using
        // the same grammar as CREATE TABLE columns.
        if (skipKeyword("(")) {
            do {
                columns.add(parseColumnDefinition());
            } while (skipKeyword(","));
            expect(")");
        }
        return new JoinLink(f, alias, columns, null);
    }

    /** The chain with the link at its end. */
    private static JoinLink appendLink(JoinLink chain, JoinLink link) {
        // The chain is copied and not changed. Appending L3 to L1 followed by L2 builds a new L1,
        // then a new L2, then L3, and leaves the original nodes as they were.
        return chain == null ? link : new JoinLink(chain.getFunction(), chain.getAlias(), chain.getColumns(), appendLink(chain.getNext(), link));
    }

    /**
     * PIVOT (agg(value) FOR column IN (items)) alias or UNPIVOT (value FOR column IN (columns)) alias
     * after a table source; the source itself when neither follows.
     */
    private PropertyPath parsePivot(PropertyPath source) throws Exception {
        if (!(peek().matches("PIVOT") || peek().matches("UNPIVOT")) || !peek(1).matches("(")) return source;
        PivotType type = next().matches("PIVOT") ? PivotType.PIVOT : PivotType.UNPIVOT;
        expect("(");
        ColumnRef value;
        if (type == PivotType.PIVOT) {
            Token start = peek();
            Expression aggregate = parsePrimary();
            // A PIVOT value must be a call with exactly one column argument, as in SUM(amount).
            // Otherwise the error quotes the offending source text, read from the aggregate's
            // first token to the current one.
            if (!(aggregate instanceof FunctionCall) || ((FunctionCall) aggregate).getArguments().size() != 1
                    || !(((FunctionCall) aggregate).getArguments().get(0) instanceof ColumnNode))
                throw error("PIVOT takes an aggregate of a column but found '" + sql.substring(start.offset, peek().offset).trim() + "'.");
            // The column name is kept together with the whole aggregate call. For SUM(amount), the
            // name is "amount" and the call is SUM(amount).
            value = new ColumnRef(((ColumnNode) ((FunctionCall) aggregate).getArguments().get(0)).getName(), aggregate);
        } else {
            // For UNPIVOT, only the last part of a dotted name is kept.
            value = new ColumnRef(parseObjectName()[2]);
        }
        expect("FOR");
        ColumnRef column = new ColumnRef(parseObjectName()[2]);
        expect("IN");
        // The IN list uses argument syntax, so "(... IN ('Jan', 'Feb'))" gives a list of two
        // string literals.
        NodeList<Expression> items = parseArguments();
        expect(")");
        String alias = parseAlias();
        // A pivot alias replaces the source alias; without one, the source alias is kept.
        return new TableRef(source.getSchema(), source.getTable(), source.getName(), alias == null ? source.getAlias() : alias, source.getHandler(),
                source.getParent(), source.getQuery(), source.getContext(), source.getPolicy(), new PivotClause(type, value, column, items));
    }

    private PropertyPath parseTableFactor() throws Exception {
        return parsePivot(parseTablePrimary());
    }

    private PropertyPath parseTablePrimary() throws Exception {
        if (peek().matches("(")) {
            next();
            // A "(" that begins a query is a derived table. Otherwise the parentheses enclose a
            // nested table source with its own joins, as in "(a JOIN b ON ...)".
            if (peek().matches("SELECT") || peek().matches("(")) {
                InsertNode q = parseQuery();
                expect(")");
                String alias = parseAlias();
                // Only derived tables need an alias; a parenthesized join may go without one.
                if (alias == null) throw error("Every derived table must have an alias.");
                return new TableRef(q, alias);
            }
            PropertyPath inner = parseTableSource();
            expect(")");
            String alias = parseAlias();
            // A parenthesized join with no outer alias takes the alias of its first table.
            return new TableRef(alias == null ? inner.getAlias() : alias, inner);
        }
        String[] name = parseObjectName();
        // A name followed by "(" is a table-valued function in FROM, such as "FROM fn(1) f".
        if (peek().matches("(")) {
            FunctionCall f = new FunctionCall(name[2], parseArguments());
            f.setOwner(name[1]);
            String alias = parseAlias();
            return alias == null ? new TableRef(f) : new TableRef(null, null, f.getName(), alias, null, null, null, f);
        }
        String alias = parseAlias();
        // Index hints such as "USE INDEX (a, b)" and "FORCE KEY (a)" are read up to their ")" and
        // dropped. Several hints may follow one table.
        while (peek().matches("USE") || peek().matches("FORCE") || peek().matches("IGNORE")) {
            next();
            if (!skipKeyword("INDEX")) expect("KEY");
            expect("(");
            while (!peek().matches(")") && !isEnd()) next();
            expect(")");
        }
        // A plain table with no alias uses its own name as the alias, so "FROM t" is referenced as
        // t.
        return new TableRef(name[0], name[1], name[2], alias == null ? name[2] : alias);
    }

    /** A name of up to three dotted parts as {catalog, schema, name}; missing parts are null. */
    public String[] parseObjectName() throws SqlException {
        List<String> parts = new ArrayList<String>();
        do {
            Token t = next();
            if (!t.isIdentifier()) throw error("Expected a name but found '" + t + "'.");
            parts.add(t.text);
        } while (peek().matches(".") && next() != null);
        // Four or more parts fail here, after every part has been read.
        if (parts.size() > 3) throw error("Too many parts in the name " + String.join(".", parts) + ".");
        String[] r = new String[3];
        // Parts are aligned to the right. "db.t" has two parts, so r[1] = "db", r[2] = "t" and
        // r[0] stays null; a single name fills only r[2].
        for (int i = 0; i < parts.size(); i++) r[3 - parts.size() + i] = parts.get(i);
        return r;
    }

    private TableRef parseTableName() throws SqlException {
        String[] n = parseObjectName();
        return new TableRef(n[0], n[1], n[2]);
    }

    // ---- expressions ----

    /** A condition; a plain value is compared with TRUE. */
    public AbstractRowProcessor parseCondition() throws Exception {
        return asCondition(parseExpression());
    }

    private static AbstractRowProcessor asCondition(Expression e) {
        // Any other expression becomes a check against TRUE, so "WHERE flag" means flag compared
        // with TRUE.
        return e instanceof AbstractRowProcessor ? (AbstractRowProcessor) e : new BinaryPredicate(e, CompareOp.TRUE, null);
    }

    /**
     * Lowest precedence is OR, which also accepts "||". Each operand is turned into a condition,
     * and "a OR b OR c" nests to the left as ((a OR b) OR c).
     */
    public Expression parseExpression() throws Exception {
        Expression left = parseXor();
        while (peek().matches("OR") || peek().matches("||")) {
            next();
            left = new BinaryExpression(asCondition(left), LogicOperator.Or, asCondition(parseXor()));
        }
        return left;
    }

    private Expression parseXor() throws Exception {
        Expression left = parseAnd();
        while (skipKeyword("XOR")) left = new PairExpression("XOR", left, parseAnd());
        return left;
    }

    private Expression parseAnd() throws Exception {
        Expression left = parseNot();
        while (peek().matches("AND") || peek().matches("&&")) {
            next();
            left = new BinaryExpression(asCondition(left), LogicOperator.And, asCondition(parseNot()));
        }
        return left;
    }

    private Expression parseNot() throws Exception {
        // "NOT EXISTS" is left to parsePredicate, which builds the EXISTS node and negates it
        // there.
        if (peek().matches("NOT") && !peek(1).matches("EXISTS")) {
            next();
            // NOT applies to a whole NOT level, so "NOT a = 1" negates the comparison rather than
            // the column a.
            return new NotExpression(asCondition(parseNot()));
        }
        return parsePredicate();
    }

    private Expression parsePredicate() throws Exception {
        if (peek().matches("EXISTS") || (peek().matches("NOT") && peek(1).matches("EXISTS"))) {
            boolean not = next().matches("NOT");
            if (not) next();
            // Only the inner query of the parsed subquery is kept in the EXISTS node.
            SubqueryNode exists = new SubqueryNode(parseSubquery().getQuery());
            return not ? new NotExpression(exists) : exists;
        }
        Expression left = parseBitOr();
        while (true) {
            Token t = peek();
            // A comparison operator must come as a symbol token. A keyword that CompareOp.fromText
            // might map is not treated as a comparison here.
            CompareOp op = t.kind == Token.SYMBOL ? CompareOp.fromText(t.text) : null;
            // Only operators declared up to BIGGER_EQUAL in CompareOp are plain comparisons on
            // this path. The others, such as IS or LIKE, are handled by the keyword branches
            // below.
            if (op != null && op.ordinal() <= CompareOp.BIGGER_EQUAL.ordinal()) {
                next();
                if (peek().matches("ANY") || peek().matches("ALL") || peek().matches("SOME")) {
                    String quant = next().text.toUpperCase();
                    // "x > ALL (SELECT ...)" keeps the operator and the upper-cased quantifier
                    // along with the subquery. A bare "x = (SELECT ...)" takes the same node with
                    // a null quantifier.
                    left = new CastExpression(left, parseSubquery(), op, quant);
                } else if (peek().matches("(") && peek(1).matches("SELECT")) {
                    left = new CastExpression(left, parseSubquery(), op, null);
                } else {
                    left = new BinaryPredicate(left, op, parseBitOr());
                }
                // The loop continues so that predicates chain to the left; "a = b = c" becomes (a
                // = b) = c.
                continue;
            }
            if (t.matches("<=>")) { next(); left = new PairExpression("<=>", left, parseBitOr()); continue; }
            if (t.matches("IS")) {
                next();
                boolean not = skipKeyword("NOT");
                // The right side of IS is a single primary such as NULL, TRUE or FALSE, so "x IS
                // NOT NULL" becomes x IS_NOT NULL.
                Expression right = parsePrimary();
                left = new BinaryPredicate(left, not ? CompareOp.IS_NOT : CompareOp.IS, right);
                continue;
            }
            boolean not = false;
            // NOT is consumed only when one of these keywords follows. Any other NOT in this
            // position gets the "Unexpected NOT" error below.
            if (t.matches("NOT") && (peek(1).matches("IN") || peek(1).matches("LIKE") || peek(1).matches("BETWEEN")
                    || peek(1).matches("REGEXP") || peek(1).matches("RLIKE"))) {
                next();
                not = true;
                t = peek();
            }
            if (t.matches("IN")) {
                next();
                if (peek().matches("(") && peek(1).matches("SELECT")) {
                    // For a subquery, NOT IN is expressed as a NotExpression around an IN
                    // predicate. A value list uses the NOT_IN operator instead.
                    BinaryPredicate in = new BinaryPredicate(left, CompareOp.IN, new InSubquery(parseSubquery().getQuery()));
                    left = not ? new NotExpression(in) : in;
                } else {
                    // The value list is wrapped in a nameless FunctionCall, the same shape
                    // parsePrimary gives to a row like "(1, 2)".
                    left = new BinaryPredicate(left, not ? CompareOp.NOT_IN : CompareOp.IN, new FunctionCall("", parseArguments()));
                }
            } else if (t.matches("LIKE")) {
                next();
                Expression right = parseBitOr();
                // The ESCAPE value is the raw text of the token that follows.
                String escape = skipKeyword("ESCAPE") ? next().text : null;
                left = new BinaryPredicate(left, not ? CompareOp.NOT_LIKE : CompareOp.LIKE, null, right, escape);
            } else if (t.matches("REGEXP") || t.matches("RLIKE")) {
                next();
                // REGEXP has no negated operator, so the NOT travels as the predicate's third
                // argument.
                left = new BinaryPredicate(left, CompareOp.REGEXP, not ? "NOT" : null, parseBitOr(), null);
            } else if (t.matches("BETWEEN")) {
                next();
                // The low bound is parsed below the AND level, so in "x BETWEEN 1 AND 5 AND y" the
                // BETWEEN takes 1 and 5 and the last AND is left for parseAnd.
                Expression lo = parseBitOr();
                expect("AND");
                left = new BinaryPredicate(left, not ? CompareOp.NOT_BETWEEN : CompareOp.BETWEEN, new PairExpression("AND", lo, parseBitOr()));
            } else {
                if (not) throw error("Unexpected NOT.");
                // No predicate keyword follows, so the operand built so far is the result.
                return left;
            }
        }
    }

    private Expression parseBitOr() throws Exception {
        Expression left = parseBitAnd();
        while (peek().matches("|")) { next(); left = new PairExpression("|", left, parseBitAnd()); }
        return left;
    }

    private Expression parseBitAnd() throws Exception {
        Expression left = parseShift();
        while (peek().matches("&")) { next(); left = new PairExpression("&", left, parseShift()); }
        return left;
    }

    private Expression parseShift() throws Exception {
        Expression left = parseAdditive();
        // Shift operators bind tighter than the bitwise ones and looser than "+" and "-", so "1 <<
        // 2 + 3" shifts by 5.
        while (peek().matches("<<") || peek().matches(">>")) { String op = next().text; left = new PairExpression(op, left, parseAdditive()); }
        return left;
    }

    private Expression parseAdditive() throws Exception {
        Expression left = parseMultiplicative();
        while (peek().matches("+") || peek().matches("-")) { String op = next().text; left = new PairExpression(op, left, parseMultiplicative()); }
        return left;
    }

    private Expression parseMultiplicative() throws Exception {
        Expression left = parseUnary();
        // DIV and MOD are upper-cased, so "div" and "DIV" give the same operator text.
        while (peek().matches("*") || peek().matches("/") || peek().matches("%") || peek().matches("DIV") || peek().matches("MOD")) {
            String op = next().text.toUpperCase();
            left = new PairExpression(op, left, parseUnary());
        }
        return left;
    }

    private Expression parseUnary() throws Exception {
        if (peek().matches("-") || peek().matches("+") || peek().matches("~") || peek().matches("!")) {
            String op = next().text;
            Expression e = parseUnary();
            // A minus in front of a number literal becomes part of the literal, so "-5" is the
            // literal "-5" and not a negation node.
            if (op.equals("-") && e instanceof LiteralExpr && e.getConstant().getType() == DataType.NUMBER) {
                return new LiteralExpr(DataType.NUMBER, "-" + e.getConstant().getValue());
            }
            if (op.equals("!")) return new NotExpression(asCondition(e));
            // Any other prefix operator becomes a pair with a null left side.
            return new PairExpression(op, null, e);
        }
        Expression e = parsePrimary();
        // "^" binds tighter than any prefix operator and repeats left to right between primaries.
        while (peek().matches("^")) { next(); e = new PairExpression("^", e, parsePrimary()); }
        // COLLATE and the collation name that follows it are consumed and dropped; the expression
        // is returned unchanged.
        if (peek().matches("COLLATE")) { next(); next(); }
        return e;
    }

    /** A literal, parameter, column, function call, CASE, CAST, subquery or parenthesized expression. */
    public Expression parsePrimary() throws Exception {
        Token t = peek();
        switch (t.kind) {
            case Token.NUMBER: next(); return new LiteralExpr(DataType.NUMBER, t.text);
            case Token.STRING: next(); return new LiteralExpr(DataType.STRING, t.text);
            case Token.EOF: throw error("Expected an expression but the statement ended.");
            default: break;
        }
        // Each "?" parameter becomes a column node named "?".
        if (t.matches("?")) { next(); return new ExpressionColumn("?"); }
        if (t.matches("(")) {
            if (peek(1).matches("SELECT")) return parseSubquery();
            next();
            Expression e = parseExpression();
            // "(a, b)" is a row value and becomes a nameless FunctionCall with two arguments.
            if (peek().matches(",")) {
                NodeList<Expression> row = new NodeList<Expression>();
                row.add(e);
                while (skipKeyword(",")) row.add(parseExpression());
                expect(")");
                return new FunctionCall("", row);
            }
            expect(")");
            // A parenthesized operator pair stays wrapped in a nameless one-argument call, so "(a
            // + b) * c" keeps its grouping as a node. Any other expression comes back without the
            // parentheses.
            return e instanceof PairExpression ? new FunctionCall("", single(e)) : e;
        }
        // Any symbol left at this point, such as ")" or ",", cannot start an expression.
        if (t.kind == Token.SYMBOL) throw error("Unexpected '" + t + "'.");
        if (t.kind == Token.IDENT) {
            String w = t.text.toUpperCase();
            if (w.equals("NULL")) { next(); return new LiteralExpr(DataType.NULL, null); }
            if (w.equals("TRUE") || w.equals("FALSE")) { next(); return new LiteralExpr(DataType.BOOLEAN, w.equals("TRUE")); }
            // DATE, TIME or TIMESTAMP directly followed by a string is a typed literal. The
            // keyword is stored with the string, and a bare DATE falls through to be read as a
            // column or function name.
            if ((w.equals("DATE") || w.equals("TIME") || w.equals("TIMESTAMP")) && peek(1).isString()) {
                next();
                return new LiteralExpr(new ConstantValue(DataType.DATETIME, next().text, w));
            }
            if (w.equals("CASE")) return parseCase();
            if (w.equals("INTERVAL")) {
                next();
                // The amount is read at additive level, so "INTERVAL 1 + 2 DAY" takes 1 + 2. The
                // unit is the next token, upper-cased, stored as the qualifier.
                FunctionCall f = new FunctionCall("INTERVAL", single(parseAdditive()));
                f.setQualifier(next().text.toUpperCase());
                return f;
            }
            // A reserved word is refused unless a call follows, so "LEFT(s, 2)" parses while a
            // stray "FROM" does not.
            if (isReserved(w) && !peek(1).matches("(")) throw error("Unexpected '" + t + "'.");
        }
        if (!t.isIdentifier()) throw error("Unexpected '" + t + "'.");
        String[] name = parseObjectName();
        // Only a plain identifier before "(" starts a function call; a quoted name followed by "("
        // does not.
        if (peek().matches("(") && t.kind == Token.IDENT) return parseFunction(name);
        if (peek().matches(".") && peek(1).matches("*")) {
            next();
            next();
            return new StarColumnRef(new TableRef(name[2]));
        }
        if (name[1] == null) return new ExpressionColumn(name[2]);
        // For "t.c", the qualifier moves down one slot compared with table names: t fills the
        // table slot and the alias, and c is the column. For "s.t.c", s also goes to the schema
        // slot.
        return new ExpressionColumn(new TableRef(null, name[0], name[1], name[1]), name[2]);
    }

    private static NodeList<Expression> single(Expression e) {
        NodeList<Expression> l = new NodeList<Expression>();
        l.add(e);
        return l;
    }

    private SubqueryExpression parseSubquery() throws Exception {
        expect("(");
        InsertNode q = parseQuery();
        expect(")");
        return new SubqueryExpression(q);
    }

    /** ( [expr {, expr}] ) */
    private NodeList<Expression> parseArguments() throws Exception {
        expect("(");
        NodeList<Expression> args = new NodeList<Expression>();
        if (!skipKeyword(")")) {
            do {
                args.add(parseExpression());
            } while (skipKeyword(","));
            expect(")");
        }
        return args;
    }

    private Expression parseFunction(String[] name) throws Exception {
        // The name is compared in upper case with the root locale, so the special forms match
        // regardless of the default locale. The call itself keeps the name as written.
        String fn = name[2].toUpperCase(java.util.Locale.ROOT);
        expect("(");
        NodeList<Expression> args = new NodeList<Expression>();
        FunctionCall f;
        if ((fn.equals("CAST") || fn.equals("CONVERT"))) {
            args.add(parseExpression());
            String type;
            // CAST needs AS. CONVERT accepts either "CONVERT(x, type)" or "CONVERT(x USING
            // charset)".
            if (fn.equals("CAST")) expect("AS"); else if (!skipKeyword(",")) expect("USING");
            int start = peek().offset;
            int depth = 0;
            // The type is copied as raw text up to the ")" that closes the call. Nested
            // parentheses are counted, so "CAST(x AS DECIMAL(10,2))" gets the qualifier
            // "DECIMAL(10,2)".
            while (!isEnd() && !(depth == 0 && peek().matches(")"))) {
                if (peek().matches("(")) depth++;
                if (peek().matches(")")) depth--;
                next();
            }
            type = sql.substring(start, peek().offset).trim();
            expect(")");
            f = new FunctionCall(name[2], args);
            f.setQualifier(type);
            return f;
        }
        if (fn.equals("EXTRACT")) {
            // "EXTRACT(YEAR FROM d)" stores YEAR as the qualifier and d as the only argument.
            String unit = next().text.toUpperCase();
            expect("FROM");
            args.add(parseExpression());
            expect(")");
            f = new FunctionCall(name[2], args);
            f.setQualifier(unit);
            return f;
        }
        // DISTINCT or ALL right after "(" is kept as the call's modifier, as in COUNT(DISTINCT a).
        String modifier = skipKeyword("DISTINCT") ? "DISTINCT" : skipKeyword("ALL") ? "ALL" : null;
        if (peek().matches("*")) {
            next();
            // "COUNT(*)" gets a star column as its only argument.
            args.add(new StarColumnRef());
        } else if (!peek().matches(")")) {
            do {
                args.add(parseExpression());
            } while (skipKeyword(","));
        }
        if (fn.equals("GROUP_CONCAT") && peek().matches("ORDER")) throw error("ORDER BY in GROUP_CONCAT is not supported.");
        // A GROUP_CONCAT SEPARATOR becomes a trailing string literal argument. Any call reaching
        // this point accepts the keyword.
        if (skipKeyword("SEPARATOR")) args.add(new LiteralExpr(DataType.STRING, next().text));
        expect(")");
        f = new FunctionCall(name[2], name[2], args, false, modifier);
        f.setOwner(name[1]);
        if (skipKeyword("OVER")) {
            expect("(");
            // start marks the beginning of the whole window text, before PARTITION. frame marks
            // where the text after ORDER BY begins.
            int start = peek().offset, depth = 0;
            NodeList<Expression> partition = new NodeList<Expression>();
            if (skipKeyword("PARTITION")) {
                expect("BY");
                do {
                    partition.add(parseExpression());
                } while (skipKeyword(","));
            }
            NodeList<OrderItem> order = peek().matches("ORDER") ? parseOrderBy() : new NodeList<OrderItem>();
            int frame = peek().offset;
            // The frame, such as "ROWS BETWEEN ...", is not parsed. Tokens are skipped up to the
            // window's closing ")" and copied as text, and an empty frame is stored as null.
            while (!isEnd() && !(depth == 0 && peek().matches(")"))) {
                if (peek().matches("(")) depth++;
                if (peek().matches(")")) depth--;
                next();
            }
            String frameText = sql.substring(frame, peek().offset).trim();
            f.setOverClause(new over(partition, order, frameText.isEmpty() ? null : frameText, sql.substring(start, peek().offset).trim()));
            expect(")");
        }
        return f;
    }

    /** CASE [operand] WHEN .. THEN .. [ELSE ..] END as a FunctionCall named CASE; the qualifier notes an operand (O) and an ELSE (E). */
    private Expression parseCase() throws Exception {
        expect("CASE");
        NodeList<Expression> args = new NodeList<Expression>();
        String flags = "";
        // Anything before the first WHEN is the operand.
        if (!peek().matches("WHEN")) { args.add(parseExpression()); flags += "O"; }
        // Arguments are laid out as [operand], when1, then1, when2, then2, ..., [else]. "CASE x
        // WHEN 1 THEN 'a' ELSE 'b' END" gives [x, 1, 'a', 'b'] with flags "OE".
        while (skipKeyword("WHEN")) {
            args.add(parseExpression());
            expect("THEN");
            args.add(parseExpression());
        }
        if (skipKeyword("ELSE")) { args.add(parseExpression()); flags += "E"; }
        expect("END");
        FunctionCall f = new FunctionCall("CASE", args);
        f.setQualifier(flags);
        return f;
    }

    // ---- other statements ----

    private InsertStatement parseInsert() throws Exception {
        InsertStatement s = new InsertStatement(dialect);
        // The first token is INSERT or REPLACE; REPLACE sets the replace flag. INTO is optional.
        s.setReplace(next().matches("REPLACE"));
        s.setIgnore(skipKeyword("IGNORE"));
        skipKeyword("INTO");
        s.setTable(parseTableName());
        s.setLabel(s.getParent().getName());
        // "(" followed by SELECT begins the source query, not a column list, as in "INSERT INTO t
        // (SELECT ...)".
        if (peek().matches("(") && !peek(1).matches("SELECT")) {
            next();
            do {
                // Column names are taken as raw token text.
                s.getColumns().add(new ExpressionColumn(next().text));
            } while (skipKeyword(","));
            expect(")");
        }
        if (skipKeyword("VALUES") || skipKeyword("VALUE")) {
            do {
                s.getValues().add(parseArguments());
            } while (skipKeyword(","));
            for (NodeList<Expression> row : s.getValues()) {
                // The value count of each row is checked only when a column list was given.
                // Without one, rows of any length pass.
                if (!s.getColumns().isEmpty() && row.size() != s.getColumns().size()) throw error("Column count doesn't match value count.");
            }
        } else if (skipKeyword("SET")) {
            // The SET form is turned into one row. Each assignment adds its column and appends its
            // value to row 0.
            for (ColumnNode c : parseAssignments()) {
                s.getColumns().add(new ExpressionColumn(c.getName()));
                if (s.getValues().isEmpty()) s.getValues().add(new NodeList<Expression>());
                s.getValues().get(0).add(((ExpressionColumn) c).getExpression());
            }
        } else if (peek().matches("SELECT") || peek().matches("(")) {
            s.setSelect(parseQuery());
        } else {
            throw error("Expected VALUES, SET or SELECT but found '" + peek() + "'.");
        }
        if (skipKeyword("ON")) {
            expect("DUPLICATE");
            expect("KEY");
            expect("UPDATE");
            // The assignments of ON DUPLICATE KEY UPDATE use the same grammar as UPDATE ... SET.
            s.getOnDuplicate().addAll(parseAssignments());
        }
        return s;
    }

    /** col = expr {, col = expr}, each as an ExpressionColumn that carries its value. */
    private NodeList<ColumnNode> parseAssignments() throws Exception {
        NodeList<ColumnNode> list = new NodeList<ColumnNode>();
        do {
            String[] n = parseObjectName();
            // Both "=" and ":=" are accepted as the assignment sign.
            if (!skipKeyword("=")) expect(":=");
            // A two-part name "t.c" keeps t as the column's table. Of a three-part name, the first
            // part is dropped.
            PropertyPath table = n[1] == null ? null : new TableRef(n[1]);
            list.add(new ExpressionColumn(table, n[2], parseExpression()));
        } while (skipKeyword(","));
        return list;
    }

    private UpdateStatement parseUpdate() throws Exception {
        expect("UPDATE");
        skipKeyword("LOW_PRIORITY");
        skipKeyword("IGNORE");
        UpdateStatement s = new UpdateStatement(dialect);
        // The target is a full table source, so UPDATE with joins is accepted.
        s.setTable(parseTableSource());
        s.setLabel(s.getParent().getName());
        expect("SET");
        s.setColumns(parseAssignments());
        if (skipKeyword("WHERE")) s.setWhere(parseCondition());
        if (peek().matches("ORDER")) s.getOrderBy().addAll(parseOrderBy());
        // LIMIT here is a single value with no offset form.
        if (skipKeyword("LIMIT")) s.setLimit(parsePrimary());
        return s;
    }

    private DeleteStatement parseDelete() throws Exception {
        expect("DELETE");
        skipKeyword("LOW_PRIORITY");
        skipKeyword("QUICK");
        skipKeyword("IGNORE");
        expect("FROM");
        DeleteStatement s = new DeleteStatement(dialect);
        String[] n = parseObjectName();
        String alias = parseAlias();
        // Without an alias, the table name doubles as the alias, as in parseTablePrimary.
        s.setTable(new TableRef(n[0], n[1], n[2], alias == null ? n[2] : alias));
        s.setLabel(n[2]);
        if (skipKeyword("WHERE")) s.setWhere(parseCondition());
        if (skipKeyword("LIMIT")) s.setLimit(parsePrimary());
        return s;
    }

    private SqlNode parseCreate() throws Exception {
        expect("CREATE");
        if (peek().matches("DATABASE") || peek().matches("SCHEMA")) {
            // SCHEMA is refused with a pointer to the accepted spelling.
            if (peek().matches("SCHEMA")) throw error("Use CREATE DATABASE.");
            // CreateDatabase reads the rest of the statement from this parser's current position.
            return new CreateDatabase(this);
        }
        CreateTableStatement s = new CreateTableStatement(dialect);
        if (skipKeyword("TEMPORARY")) s.setTableType("TEMPORARY");
        expect("TABLE");
        if (skipKeyword("IF")) { expect("NOT"); expect("EXISTS"); s.setIfNotExists(true); }
        s.setTable(parseTableName());
        s.setLabel(s.getParent().getName());
        // The column list is optional, so "CREATE TABLE t AS SELECT ..." works without one.
        if (skipKeyword("(")) {
            do {
                parseTableElement(s);
            } while (skipKeyword(","));
            expect(")");
        }
        // Table options run up to the end, ';' or the start of an AS SELECT. Each option is
        // [DEFAULT] name [=] value. Only the character set and ROW_FORMAT are kept; others such as
        // "ENGINE = x" are read and dropped.
        while (!isEnd() && !peek().matches(";") && !peek().matches("SELECT") && !peek().matches("AS") && !peek().matches("(")) {
            skipKeyword("DEFAULT");
            String opt = next().text.toUpperCase();
            // "CHARACTER SET" is folded to CHARSET, so both spellings set the encoding.
            if (opt.equals("CHARACTER")) { expect("SET"); opt = "CHARSET"; }
            skipKeyword("=");
            String val = next().text;
            if (opt.equals("CHARSET")) s.setEncoding(val);
            else if (opt.equals("ROW_FORMAT")) s.setRowFormat(val);
        }
        skipKeyword("AS");
        if (peek().matches("SELECT") || peek().matches("(")) s.setSelect(parseQuery());
        return s;
    }

    private void parseTableElement(CreateTableStatement s) throws Exception {
        // "CONSTRAINT name" is skipped. The name is absent when the constraint keyword follows
        // CONSTRAINT directly.
        if (skipKeyword("CONSTRAINT")) { if (!peek().matches("PRIMARY") && !peek().matches("UNIQUE") && !peek().matches("FOREIGN")) next(); }
        if (peek().matches("PRIMARY")) {
            next();
            expect("KEY");
            for (String col : parseNameList()) {
                // The key is applied only to columns already defined, so a PRIMARY KEY clause must
                // come after its columns. Names match case-insensitively, and names with no column
                // are ignored.
                for (ChangeFilter c : s.getColumnDefs()) if (c.name.equalsIgnoreCase(col)) c.primaryKey = true;
            }
            return;
        }
        if (peek().matches("KEY") || peek().matches("INDEX") || peek().matches("UNIQUE") || peek().matches("FOREIGN") || peek().matches("FULLTEXT")) {
            int depth = 0;
            // Index, unique, foreign and fulltext clauses are skipped up to the "," or ")" at
            // depth 0 that ends the element.
            while (!isEnd() && !(depth == 0 && (peek().matches(",") || peek().matches(")")))) {
                if (peek().matches("(")) depth++;
                if (peek().matches(")")) depth--;
                next();
            }
            return;
        }
        s.addColumn(parseColumnDefinition());
    }

    /** name type [(length[, scale])] [options] of a column. */
    private ChangeFilter parseColumnDefinition() throws Exception {
        ChangeFilter c = new ChangeFilter();
        Token name = next();
        if (!name.isIdentifier()) throw error("Expected a column name but found '" + name + "'.");
        c.name = name.text;
        // The type is the next token, upper-cased, whatever it is.
        c.type = next().text.toUpperCase();
        if (skipKeyword("(")) {
            int start = peek().offset;
            c.length = next().text;
            // For ENUM and SET, every listed value is skipped, and the length becomes the raw list
            // text; "ENUM('a','b')" gives the length "'a','b'".
            if ((c.type.equals("ENUM") || c.type.equals("SET")) && peek().matches(",")) {
                while (skipKeyword(",")) next();
                c.length = sql.substring(start, peek().offset).trim();
            }
            // Size and precision both take the length text, so "VARCHAR(20)" sets all three to
            // "20".
            c.size = c.length;
            c.precision = c.length;
            // The scale must be an integer token: "DECIMAL(10,2)" gives length "10" and scale 2,
            // while a non-numeric token makes Integer.parseInt throw NumberFormatException.
            if (skipKeyword(",")) c.scale = Integer.parseInt(next().text);
            expect(")");
        }
        // Column options are read until the "," or ")" that ends this element, and an unknown word
        // is an error.
        while (!isEnd() && !peek().matches(",") && !peek().matches(")")) {
            if (skipKeyword("NOT")) { expect("NULL"); c.nullable = false; }
            else if (skipKeyword("NULL")) c.nullable = true;
            else if (skipKeyword("DEFAULT")) c.defaultValue = SqlFormatter.format(parseUnary());
            else if (skipKeyword("AUTO_INCREMENT")) c.identity = "AUTO_INCREMENT";
            else if (skipKeyword("PRIMARY")) { expect("KEY"); c.primaryKey = true; c.nullable = false; }
            else if (skipKeyword("UNIQUE")) { skipKeyword("KEY"); c.unique = true; }
            else if (skipKeyword("UNSIGNED")) c.type += " UNSIGNED";
            else if (skipKeyword("CHARACTER") || skipKeyword("CHARSET") || skipKeyword("COLLATE") || skipKeyword("COMMENT")) {
                // For "CHARACTER SET x", "CHARSET x", "COLLATE x" or "COMMENT 'x'", the value
                // token is consumed and dropped.
                skipKeyword("SET");
                next();
            } else throw error("Unexpected '" + peek() + "' in the definition of column " + c.name + ".");
        }
        return c;
    }

    private List<String> parseNameList() throws SqlException {
        expect("(");
        List<String> names = new ArrayList<String>();
        do {
            // Names are taken as raw token text without an identifier check.
            names.add(next().text);
        } while (skipKeyword(","));
        expect(")");
        return names;
    }

    private DropTableStatement parseDrop() throws Exception {
        expect("DROP");
        // TEMPORARY is accepted and dropped. Only one table can be dropped.
        skipKeyword("TEMPORARY");
        expect("TABLE");
        DropTableStatement s = new DropTableStatement(dialect);
        if (skipKeyword("IF")) { expect("EXISTS"); s.setIfExists(true); }
        s.setTable(parseTableName());
        s.setLabel(s.getParent().getName());
        return s;
    }

    private AlterStatement parseAlter() throws Exception {
        expect("ALTER");
        expect("TABLE");
        AlterTableStatement s = new AlterTableStatement(dialect);
        s.setTable(parseTableName());
        s.setLabel(s.getParent().getName());
        if (isEnd()) throw error("Expected an ALTER TABLE action.");
        int start = peek().offset;
        while (!isEnd() && !peek().matches(";")) next();
        s.setClause(sql.substring(start, peek().offset).trim());
        return s;
    }

    private RenameStatement parseRename() throws Exception {
        expect("RENAME");
        expect("TABLE");
        RenameStatement s = new RenameStatement(dialect);
        s.setTable(parseTableName());
        expect("TO");
        s.setNewName(parseTableName());
        s.setLabel(s.getParent().getName());
        return s;
    }

    /** CALL proc(args) or EXEC proc arg, ... | @name = value, ...: a SELECT * over the procedure. */
    private SelectQuery parseCall() throws Exception {
        String keyword = next().text.toUpperCase();
        // EXECUTE is stored as EXEC, so the recorded keyword is always CALL or EXEC.
        if (keyword.equals("EXECUTE")) keyword = "EXEC";
        String[] name = parseObjectName();
        NodeList<Expression> args = new NodeList<Expression>();
        NodeList<ParameterEntry> named = new NodeList<ParameterEntry>();
        // With parentheses, all arguments are positional; the "@name = value" form is only read in
        // the unparenthesized list.
        if (peek().matches("(")) args = parseArguments();
        else if (!isEnd() && !peek().matches(";")) {
            do {
                // An argument is named only when its token starts with "@" and the next token is
                // "=". "@x = 2" is named, while a bare "@x" is a positional expression.
                if (peek().text.startsWith("@") && peek(1).matches("=")) {
                    String p = next().text;
                    next();
                    named.add(new ParameterEntry(p, parseExpression()));
                } else {
                    args.add(parseExpression());
                }
            } while (skipKeyword(","));
        }
        FunctionCall f = new FunctionCall(name[2], args);
        f.setOwner(name[1]);
        NodeList<ColumnNode> cols = new NodeList<ColumnNode>();
        cols.add(new StarColumnRef());
        // The call becomes "SELECT *" over the procedure used as a table. The keyword is recorded
        // as the first entry of getNames().
        SelectQuery q = new SelectQuery(cols, null, null, null, null, false, new TableRef(f), null, false, null, null, false, dialect);
        if (!named.isEmpty()) q.setParameters(named);
        q.getNames().add(keyword);
        q.setLabel(name[2]);
        return q;
    }

    /** CACHE [target] [query] and REPLICATE [target] [query]: the query, with keyword and target in getNames(). */
    private SqlNode parseCacheOrReplicate() throws Exception {
        String keyword = next().text.toUpperCase();
        String target = null;
        if (!isEnd() && !peek().matches("SELECT") && !peek().matches("(") && !peek().matches(";")) {
            String[] n = parseObjectName();
            // The target is joined back with dots: "db.t" stays "db.t", and a three-part name
            // keeps all three parts.
            target = n[0] != null ? n[0] + "." + n[1] + "." + n[2] : n[1] == null ? n[2] : n[1] + "." + n[2];
        }
        InsertNode q;
        if (peek().matches("SELECT") || peek().matches("(")) {
            q = parseQuery();
        } else {
            // A bare keyword with neither a target nor a query is an error.
            if (target == null) throw error("Expected a table or a query after " + keyword + ".");
            NodeList<ColumnNode> cols = new NodeList<ColumnNode>();
            cols.add(new StarColumnRef());
            // Without a query, the target is split back into its parts to build "SELECT *" over
            // it. For "db.t", the table gets schema db and name t.
            String[] parts = target.split("\\.");
            q = new SelectQuery(cols, null, null, null, null, false,
                    parts.length == 3 ? new TableRef(parts[0], parts[1], parts[2])
                            : parts.length == 2 ? new TableRef((String) null, parts[0], parts[1]) : new TableRef(parts[0]), null, false, null, null, false, dialect);
        }
        // getNames() holds the keyword first and then the target when one was given. The label is
        // the target, which is null for a bare query.
        q.getNames().add(keyword);
        if (target != null) q.getNames().add(target);
        q.setLabel(target);
        return q;
    }

    /**
     * CHECKCACHE cacheTable AGAINST table [query] [WITH REPAIR] [START date] [END date]. A literal
     * date is kept as a ColumnRef, which CheckCacheExecutor reads as a date; a function stays a call.
     */
    private CheckCacheStatement parseCheckCache() throws Exception {
        // Consumes the CHECKCACHE keyword that parseStatement matched.
        next();
        CheckCacheStatement s = new CheckCacheStatement(dialect);
        s.setCacheTable(parseTableName());
        expect("AGAINST");
        s.setTable(parseTableName());
        // The optional source query is wrapped in a PropertyPath with a null second argument.
        if (peek().matches("SELECT") || peek().matches("(")) s.setSourceSelect(new PropertyPath(parseQuery(), null));
        if (skipKeyword("WITH")) {
            expect("REPAIR");
            s.setRepair(true);
        }
        // START must come before END. Each bound is a full expression and is absent when its
        // keyword is missing.
        Expression from = skipKeyword("START") ? parseExpression() : null;
        Expression to = skipKeyword("END") ? parseExpression() : null;
        // A bound that has a constant value is replaced by a ColumnRef of that constant. Any other
        // bound, such as a call, is passed on as parsed, and a missing one stays null.
        s.setDateRange(from == null || from.getConstant() == null ? from : new ColumnRef(from.getConstant()),
                to == null || to.getConstant() == null ? to : new ColumnRef(to.getConstant()));
        return s;
    }
}
