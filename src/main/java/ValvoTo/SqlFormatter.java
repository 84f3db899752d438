/*
 * Turns MySQL-style SQL text into a token list once, in the constructor, and then serves the
 * tokens through a cursor (pos) that next, peek, skipKeyword, expect and getKeywords move over.
 * The list always ends with one EOF token, and the cursor stops on it, so reads past the end keep
 * returning EOF. position() and setPosition let a caller go back to a token index it saved
 * earlier. The static half goes the other way: format(Object) passes a statement-model node to
 * write, which picks a writer by the node's class (select, table, factor, expression, function,
 * predicate), and all of them append to one shared StringBuilder. operand adds parentheses where
 * nesting would otherwise change meaning, and quoteName, quoteString and toSql quote names and
 * literals.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits SQL text into tokens (MySQL rules: backtick or bracket quoted names, '...' and "..."
 * strings with backslash escapes, -- # and block comments) and reads them one by one. Its static
 * methods write nodes and values back as SQL text.
 */
public class SqlFormatter {

    /**
     * The text as given, or an empty string for null; error() cuts its snippets from it by token
     * offset.
     */
    protected final String sql;
    /**
     * Built once by tokenize and not changed by this class; its last element is the EOF token, so
     * it is never empty.
     */
    protected final List<Token> tokens;
    /**
     * Index of the current token; next() never moves it past the last (EOF) token.
     */
    protected int pos;

    /**
     * The whole text is tokenized up front, so an unterminated quote or block comment throws
     * SqlException here rather than during reading.
     */
    public SqlFormatter(String sql) throws SqlException {
        this.sql = sql == null ? "" : sql;
        this.tokens = tokenize(this.sql);
    }

    public String getSql() { return sql; }

    /**
     * Returns the current token and advances, except on the last (EOF) token, where pos stays. For
     * the text 'a b' the tokens are a, b and EOF, and a fourth call still returns EOF.
     */
    public Token next() { Token t = tokens.get(pos); if (pos < tokens.size() - 1) pos++; return t; }

    public Token nextToken() { return next(); }

    /**
     * Does not move the cursor; at the end it keeps returning the EOF token.
     */
    public Token peek() { return tokens.get(pos); }

    public Token peekToken() { return peek(); }

    /** The token n places ahead of the current one. */
    public Token peek(int n) { return tokens.get(Math.min(pos + n, tokens.size() - 1)); }

    /**
     * True once the cursor is on the EOF token; because next() stops there, it stays true after
     * further reads.
     */
    public boolean isEnd() { return peek().isEof(); }

    /** The character offset of the current token in the text (position() is its token index). */
    public int getPosition() { return peek().offset; }

    /**
     * A token index, not a character offset; it is the value that setPosition takes back.
     */
    public int position() { return pos; }

    /**
     * Stores the index as given, so the value should come from position().
     */
    public void setPosition(int position) { pos = position; }

    /** Consumes the token if it matches, ignoring case. */
    public boolean skipKeyword(String word) {
        // Token.matches decides the match; when there is no match, the cursor does not move.
        if (peek().matches(word)) { next(); return true; }
        return false;
    }

    /** Consumes the expected word or symbol, or reports a syntax error. */
    public Token expect(String word) throws SqlException {
        Token t = peek();
        // The found token is shown through its toString.
        if (!t.matches(word)) throw error("Expected '" + word + "' but found '" + t + "'.");
        return next();
    }

    /** Consumes the following plain words and returns them in upper case. */
    public Set<String> getKeywords() {
        // A LinkedHashSet keeps the words in the order they appear and drops repeats. For a B a (
        // the result is [A, B], and the cursor stops on '('. Only IDENT tokens count, so a quoted
        // name or a string also stops the loop.
        Set<String> set = new LinkedHashSet<String>();
        while (peek().kind == Token.IDENT) set.add(next().text.toUpperCase());
        return set;
    }

    /** A syntax error at the current token. */
    public SqlException error(String message) {
        Token t = peek();
        // Shows up to 30 characters of the text from the token's offset, cut short at the end of
        // the text; at EOF the phrase 'end of statement' is used instead.
        String near = t.isEof() ? "end of statement" : sql.substring(t.offset, Math.min(sql.length(), t.offset + 30));
        // The exception is built through LocalizedMessages with the key sqlSyntaxException;
        // placeholders {0}, {1} and {2} get the message, the snippet and the character offset.
        return LocalizedMessages.createException("sqlSyntaxException", "{0} Near [{1}] at position {2}.",
                new Object[] { message, near, String.valueOf(t.offset) });
    }

    /** The tokens of the text, ending with an EOF token. */
    public static List<Token> tokenize(String s) throws SqlException {
        List<Token> out = new ArrayList<Token>();
        // i is the scan index and n the text length; each token records the index where it starts.
        int i = 0, n = s.length();
        // Each pass skips blanks and comments and then reads exactly one token. The loop ends only
        // through the EOF return or a thrown SqlException.
        while (true) {
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) i++;
                else if (c == '#' || (c == '-' && s.startsWith("--", i))) { while (i < n && s.charAt(i) != '\n') i++; }
                else if (c == '/' && s.startsWith("/*", i)) {
                    int e = s.indexOf("*/", i + 2);
                    if (e < 0) throw new SqlException("sqlSyntaxException", "Unterminated comment at position " + i + ".");
                    i = e + 2;
                } else break;
            }
            // The EOF token has empty text and the text length as its offset, so error() and
            // getPosition() still have an offset to report at the end.
            if (i >= n) { out.add(new Token(Token.EOF, "", "", n)); return out; }
            int start = i;
            char c = s.charAt(i);
            // Backticks and brackets open quoted names; single and double quotes open strings.
            if (c == '`' || c == '[' || c == '\'' || c == '"') {
                char close = c == '[' ? ']' : c;
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) throw new SqlException("sqlSyntaxException", "Unterminated quoted text at position " + start + ".");
                    char d = s.charAt(i);
                    // A doubled closing character stands for one literal character: 'it''s' gives
                    // it's, and `a``b` gives a`b.
                    if (d == close) {
                        if (i + 1 < n && s.charAt(i + 1) == close) { sb.append(close); i += 2; continue; }
                        i++;
                        break;
                    }
                    // Backslash escapes work only inside strings, not in quoted names. n, t, r and
                    // 0 map to control characters, and any other escaped character stands for
                    // itself, so \' is a quote and \\ a backslash. A backslash that ends the text
                    // is kept as it is, and then the missing close quote throws.
                    if (d == '\\' && (c == '\'' || c == '"') && i + 1 < n) {
                        char e = s.charAt(i + 1);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == '0' ? '\0' : e);
                        i += 2;
                        continue;
                    }
                    sb.append(d);
                    i++;
                }
                // The second argument is the unescaped content and the third is the exact source
                // slice with its quotes.
                out.add(new Token(c == '`' || c == '[' ? Token.QUOTED : Token.STRING, sb.toString(), s.substring(start, i), start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                // After 0x or 0X only hex digits are taken and no exponent is read, so 0x1F is one
                // number token.
                if (c == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                    i += 2;
                    while (i < n && Character.digit(s.charAt(i), 16) >= 0) i++;
                } else {
                    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                    // An e or E becomes an exponent only when digits follow it, with an optional
                    // sign between. 1e5 and 2.5E-3 are numbers; in 1e or 1ex the e is left for the
                    // check below.
                    if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                        int j = i + 1;
                        if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) j++;
                        if (j < n && Character.isDigit(s.charAt(j))) {
                            i = j;
                            while (i < n && Character.isDigit(s.charAt(i))) i++;
                        }
                    }
                }
                // A number that runs straight into letters, digits, underscore or $ becomes one
                // identifier instead, so 1e, 3abc and 0xg are IDENT tokens and a name that begins
                // with a digit stays whole.
                if (i < n && isWordChar(s.charAt(i))) {
                    while (i < n && isWordChar(s.charAt(i))) i++;
                    out.add(new Token(Token.IDENT, s.substring(start, i), s.substring(start, i), start));
                } else {
                    out.add(new Token(Token.NUMBER, s.substring(start, i), s.substring(start, i), start));
                }
            } else if (isWordChar(c) || c == '@') {
                // After the first character, @ is taken only right after another @, and a dot only
                // in a token that starts with @ and is followed by a word character. So
                // @@session.x is one token, while a.b gives a, '.', b.
                i++;
                while (i < n && (isWordChar(s.charAt(i)) || (s.charAt(i) == '@' && s.charAt(i - 1) == '@')
                        || (s.charAt(i) == '.' && s.charAt(start) == '@' && i + 1 < n && isWordChar(s.charAt(i + 1))))) i++;
                out.add(new Token(Token.IDENT, s.substring(start, i), s.substring(start, i), start));
            } else {
                String sym = null;
                // Where operators share a prefix, the longer one is listed first ('<=>' before
                // '<='). Anything else, including parentheses, commas, semicolons, dots and
                // unknown characters, becomes a one-character SYMBOL.
                for (String op : new String[] { "<=>", "<=", ">=", "<>", "!=", "||", "&&", "<<", ">>", ":=" }) {
                    if (s.startsWith(op, i)) { sym = op; break; }
                }
                if (sym == null) sym = String.valueOf(c);
                i += sym.length();
                out.add(new Token(Token.SYMBOL, sym, sym, start));
            }
        }
    }

    private static boolean isWordChar(char c) {
        // Letters and digits in any Unicode script, plus underscore and $.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    // ---- writing ----

    /** A value as an SQL literal. */
    public static String toSql(ConstantValue v) {
        // A null holder and a null inside a holder both give NULL.
        if (v == null || v.getValue() == null) return "NULL";
        Object o = v.getValue();
        // The declared type picks the form first. For other types the Java class of the value
        // decides, so a Number held under a text type still prints unquoted, and everything else
        // is quoted as a string.
        switch (v.getType()) {
            case DataType.NUMBER: return String.valueOf(o);
            case DataType.BOOLEAN: return v.getBoolean(false) ? "TRUE" : "FALSE";
            default:
                if (o instanceof Number) return String.valueOf(o);
                if (o instanceof Boolean) return (Boolean) o ? "TRUE" : "FALSE";
                return quoteString(String.valueOf(o));
        }
    }

    /** A value as an SQL literal; the context is not needed for MySQL literals. */
    public static String format(ConstantValue v, Object context) { return toSql(v); }

    public static String quoteString(String s) {
        // Backslashes are doubled before quotes are doubled, so tokenize reads the same text back:
        // a'b\c becomes 'a''b\\c'.
        return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** A name quoted with backticks when it is not a plain word. */
    public static String quoteName(String name) {
        // A null name writes nothing.
        if (name == null) return "";
        // Left bare: '*', names starting with @, and plain ASCII words that SqlParser.isReserved
        // does not flag. && binds tighter than ||, so the reserved check applies only to the
        // plain-word case.
        if (name.equals("*") || name.startsWith("@") || name.matches("[A-Za-z_][A-Za-z0-9_$]*") && !SqlParser.isReserved(name)) return name;
        // a name a destination dialect has quoted already (e.g. MariaDbAdapter's temporary table)
        if (name.matches("`[^`]+`|\\[[^\\]]+\\]")) return name;
        // Anything else is put in backticks, with inner backticks doubled the way tokenize
        // expects: a`b becomes `a``b`, and order by becomes `order by`.
        return "`" + name.replace("`", "``") + "`";
    }

    /** A node, value or list as SQL text. */
    public static String format(Object node) {
        StringBuilder sb = new StringBuilder();
        // Top-level nodes start outside select-list mode, so aliases appear only where select()
        // turns the mode on.
        write(sb, node, false);
        return sb.toString();
    }

    /**
     * Items are separated by a comma and a space; selectList is passed down, so aliases are
     * written only for select-list entries.
     */
    private static void list(StringBuilder sb, java.util.Collection<?> items, boolean selectList) {
        int i = 0;
        for (Object o : items) {
            if (i++ > 0) sb.append(", ");
            write(sb, o, selectList);
        }
    }

    /** A table source and the chain of joins linked from it. */
    private static void table(StringBuilder sb, PropertyPath p) {
        // The first source is written without a join. Each JoinClause hangs from the previous
        // table's getHandler(), so the loop goes table, join, table until a table has no handler.
        factor(sb, p);
        for (JoinClause j = p.getHandler(); j != null; j = j.getTable().getHandler()) {
            // A null join type is written as a plain JOIN.
            sb.append(' ').append(j.getType() == null ? "JOIN" : j.getType().getSql()).append(' ');
            factor(sb, j.getTable());
            // ON is used when a condition exists, even if a USING list also exists; with neither,
            // the join is written without a clause.
            if (j.getCondition() != null) {
                sb.append(" ON ");
                write(sb, j.getCondition(), false);
            } else if (j.getUsing() != null) {
                sb.append(" USING (");
                for (int i = 0; i < j.getUsing().size(); i++) sb.append(i > 0 ? ", " : "").append(quoteName(j.getUsing().get(i)));
                sb.append(')');
            }
        }
    }

    /** One table source without the joins that follow it. */
    private static void factor(StringBuilder sb, PropertyPath p) {
        // Four forms, tried in order: a derived table, a parenthesized nested join, a source given
        // by an expression (context), and a plain, possibly qualified name.
        if (p.hasQuery()) {
            sb.append('(');
            write(sb, p.getQuery(), false);
            sb.append(") AS ").append(quoteName(p.getAlias()));
        } else if (p.hasParent() && OsUtils.isEqual(p.getName(), "NESTED_JOIN")) {
            sb.append('(');
            table(sb, p.getParent());
            sb.append(')');
            // The alias is left out when it equals the alias of the inner chain's first table, so
            // it is not written twice.
            if (p.getAlias() != null && !p.getAlias().equals(p.getParent().getAlias())) sb.append(" AS ").append(quoteName(p.getAlias()));
        } else if (p.hasContext()) {
            write(sb, p.getContext(), false);
            if (p.isAliased()) sb.append(" AS ").append(quoteName(p.getAlias()));
        } else {
            // Schema, table and name are each quoted separately and joined with dots: schema s,
            // table t and name c write s.t.c.
            if (p.getSchema() != null) sb.append(quoteName(p.getSchema())).append('.');
            if (p.getTable() != null) sb.append(quoteName(p.getTable())).append('.');
            sb.append(quoteName(p.getName()));
            if (p.isAliased()) sb.append(" AS ").append(quoteName(p.getAlias()));
        }
    }

    private static void limit(StringBuilder sb, InsertNode q) {
        // OFFSET is written only together with LIMIT.
        if (q.getLimit() != null) {
            sb.append(" LIMIT ");
            write(sb, q.getLimit(), false);
            if (q.getOffset() != null) {
                sb.append(" OFFSET ");
                write(sb, q.getOffset(), false);
            }
        }
    }

    private static void operand(StringBuilder sb, Expression e, Expression parent) {
        // A nested BinaryExpression is put in parentheses when its parent is not a
        // BinaryExpression or has a different operator. So a OR b under an AND is written (a OR b)
        // AND c, while a AND b AND c stays flat.
        boolean paren = e instanceof BinaryExpression && (!(parent instanceof BinaryExpression)
                || ((BinaryExpression) e).getOperator() != ((BinaryExpression) parent).getOperator());
        // A PairExpression inside another PairExpression is always put in parentheses.
        if (e instanceof PairExpression && parent instanceof PairExpression) paren = true;
        if (paren) sb.append('(');
        write(sb, e, false);
        if (paren) sb.append(')');
    }

    private static void select(StringBuilder sb, SelectStatement2 s) {
        NodeList<String> names = s.getNames();
        String kw = names == null || names.isEmpty() ? null : names.get(0);
        // A CALL or EXEC statement writes only the procedure call: the function held in the
        // parent's context, followed by optional name = value parameters.
        if (("CALL".equals(kw) || "EXEC".equals(kw)) && s instanceof SelectQuery) {
            SelectQuery q = (SelectQuery) s;
            sb.append(kw).append(' ');
            FunctionCall call = q.getParent().getContext();
            // With named parameters and no positional arguments, only the qualified name is
            // written, giving CALL p @a = 1, @b = 2 with no empty parentheses. Parameter names are
            // written without quoting.
            if (q.getParameters() != null && call.getArguments().isEmpty()) sb.append(call.getOwner() != null ? quoteName(call.getOwner()) + "." : "").append(quoteName(call.getName()));
            else write(sb, call, false);
            if (q.getParameters() != null) {
                int i = 0;
                for (ParameterEntry p : q.getParameters()) {
                    sb.append(i++ > 0 ? ", " : " ").append(p.getName()).append(" = ");
                    write(sb, p.getValue(), false);
                }
            }
            return;
        }
        // Clauses follow the fixed order SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT,
        // and null or empty ones are skipped.
        SelectStatement2 q = s;
        sb.append("SELECT ");
        if (q.isDistinct()) sb.append("DISTINCT ");
        // Select-list mode, so column aliases are written here and nowhere else in the statement.
        list(sb, q.getColumns(), true);
        // getSelectedColumns supplies the FROM sources; they are comma separated, and each carries
        // its own join chain.
        if (q.getSelectedColumns() != null && !q.getSelectedColumns().isEmpty()) {
            sb.append(" FROM ");
            int i = 0;
            for (PropertyPath p : q.getSelectedColumns()) {
                if (i++ > 0) sb.append(", ");
                table(sb, p);
            }
        }
        if (q.getWhereCondition() != null) { sb.append(" WHERE "); write(sb, q.getWhereCondition(), false); }
        if (q.getGroupBy() != null && !q.getGroupBy().isEmpty()) { sb.append(" GROUP BY "); list(sb, q.getGroupBy(), false); }
        if (q.getHaving() != null) { sb.append(" HAVING "); write(sb, q.getHaving(), false); }
        if (q.getOrderBy() != null && !q.getOrderBy().isEmpty()) { sb.append(" ORDER BY "); list(sb, q.getOrderBy(), false); }
        limit(sb, q);
    }

    /**
     * Writes col = expr pairs for SET and ON DUPLICATE KEY UPDATE. A column bound to a table gets
     * the table's alias as a prefix, or the table's name when it has no alias.
     */
    private static void assignments(StringBuilder sb, NodeList<ColumnNode> cols) {
        int i = 0;
        for (ColumnNode c : cols) {
            if (i++ > 0) sb.append(", ");
            if (c.getTable() != null) sb.append(quoteName(c.getTable().getAlias() != null ? c.getTable().getAlias() : c.getTable().getName())).append('.');
            sb.append(quoteName(c.getName())).append(" = ");
            write(sb, c.getExpression(), false);
        }
    }

    private static void where(StringBuilder sb, AbstractRowProcessor w) {
        // A null condition writes nothing, not even the keyword.
        if (w != null) { sb.append(" WHERE "); write(sb, w, false); }
    }

    /** Writes any node of the statement model. selectList: a column with a value is written as value AS alias. */
    private static void write(StringBuilder sb, Object o, boolean selectList) {
        // Null writes nothing, so callers pass optional parts straight in.
        if (o == null) return;
        if (o instanceof SqlNode) {
            SqlNode n = (SqlNode) o;
            NodeList<String> names = n.getNames();
            String kw = names == null || names.isEmpty() ? null : names.get(0);
            // A CACHE or REPLICATE keyword in the node's names is written before the node itself,
            // followed by the second name, quoted, when there is one.
            if ("CACHE".equals(kw) || "REPLICATE".equals(kw)) {
                sb.append(kw).append(' ');
                if (names.size() > 1) sb.append(quoteName(names.get(1))).append(' ');
            }
        }
        // The order of the branches matters: the two AlterStatement branches catch renames first,
        // and the SelectStatement branch further down excludes InsertNode.
        if (o instanceof SelectStatement2) {
            select(sb, (SelectStatement2) o);
        } else if (o instanceof UnionStatement) {
            UnionStatement u = (UnionStatement) o;
            for (int i = 0; i < u.getQueries().size(); i++) {
                // Operators sit between the queries, so operator i-1 joins query i-1 and query i.
                // Queries a, b and c with operators UNION and UNION ALL give a UNION b UNION ALL
                // c.
                if (i > 0) sb.append(' ').append(u.getOperators().get(i - 1)).append(' ');
                InsertNode q = u.getQueries().get(i);
                // Parenthesized selects and nested unions are wrapped, so the nesting stays
                // visible in the text.
                boolean paren = q instanceof SelectQuery && ((SelectQuery) q).isParenthesized() || q instanceof UnionStatement;
                if (paren) sb.append('(');
                write(sb, q, false);
                if (paren) sb.append(')');
            }
            // This ORDER BY and LIMIT apply to the whole union, not to its last query.
            if (!u.getOrderBy().isEmpty()) { sb.append(" ORDER BY "); list(sb, u.getOrderBy(), false); }
            limit(sb, u);
        } else if (o instanceof InsertStatement) {
            InsertStatement s = (InsertStatement) o;
            // REPLACE or INSERT, then IGNORE when it is set, then INTO.
            sb.append(s.isReplace() ? "REPLACE " : "INSERT ").append(s.isIgnore() ? "IGNORE " : "").append("INTO ");
            table(sb, s.getParent());
            if (!s.getColumns().isEmpty()) {
                sb.append(" (");
                for (int i = 0; i < s.getColumns().size(); i++) sb.append(i > 0 ? ", " : "").append(quoteName(s.getColumns().get(i).getName()));
                sb.append(')');
            }
            // There are three row sources: a query, one row built from the column expressions when
            // there are no value rows, or explicit rows. The column list is written before any of
            // them.
            if (s.getSelect() != null) {
                sb.append(' ');
                write(sb, s.getSelect(), false);
            } else if (s.getValues().isEmpty()) {
                // One row from the columns' values (ExpressionColumn), e.g. VALUES (@p1, @p2).
                sb.append(" VALUES (");
                for (int i = 0; i < s.getColumns().size(); i++) {
                    ColumnNode c = s.getColumns().get(i);
                    sb.append(i > 0 ? ", " : "");
                    // A column that is not an ExpressionColumn writes nothing in its slot.
                    write(sb, c instanceof ExpressionColumn ? ((ExpressionColumn) c).getExpression() : null, false);
                }
                sb.append(')');
            } else {
                sb.append(" VALUES ");
                // Each row is a parenthesized list: rows [1, 2] and [3, 4] give VALUES (1, 2), (3,
                // 4).
                for (int i = 0; i < s.getValues().size(); i++) {
                    sb.append(i > 0 ? ", (" : "(");
                    list(sb, s.getValues().get(i), false);
                    sb.append(')');
                }
            }
            if (!s.getOnDuplicate().isEmpty()) { sb.append(" ON DUPLICATE KEY UPDATE "); assignments(sb, s.getOnDuplicate()); }
        } else if (o instanceof UpdateStatement) {
            UpdateStatement s = (UpdateStatement) o;
            sb.append("UPDATE ");
            table(sb, s.getParent());
            sb.append(" SET ");
            assignments(sb, s.getColumns());
            where(sb, s.getWhere());
            // ORDER BY and LIMIT follow WHERE; no OFFSET is written for UPDATE.
            if (!s.getOrderBy().isEmpty()) { sb.append(" ORDER BY "); list(sb, s.getOrderBy(), false); }
            if (s.getLimit() != null) { sb.append(" LIMIT "); write(sb, s.getLimit(), false); }
        } else if (o instanceof DeleteStatement) {
            DeleteStatement s = (DeleteStatement) o;
            sb.append("DELETE FROM ");
            table(sb, s.getParent());
            where(sb, s.getWhere());
            // LIMIT without ORDER BY or OFFSET.
            if (s.getLimit() != null) { sb.append(" LIMIT "); write(sb, s.getLimit(), false); }
        } else if (o instanceof CreateTableStatement) {
            CreateTableStatement s = (CreateTableStatement) o;
            // An optional table type goes between CREATE and TABLE.
            sb.append("CREATE ").append(s.getTableType() != null ? s.getTableType() + " " : "").append("TABLE ");
            if (s.isIfNotExists()) sb.append("IF NOT EXISTS ");
            table(sb, s.getParent());
            if (!s.getColumnDefs().isEmpty()) {
                sb.append(" (");
                // Primary key columns are gathered from all column definitions and written once,
                // after them, as a table constraint, so a two-column key becomes PRIMARY KEY (a,
                // b).
                StringBuilder pk = new StringBuilder();
                for (int i = 0; i < s.getColumnDefs().size(); i++) {
                    ChangeFilter c = s.getColumnDefs().get(i);
                    sb.append(i > 0 ? ", " : "").append(quoteName(c.name)).append(' ').append(c.type);
                    // Length 10 with scale 2 gives (10,2); a scale of 0 is left out, giving (10).
                    if (c.length != null) sb.append('(').append(c.length).append(c.scale != 0 ? "," + c.scale : "").append(')');
                    if (!c.nullable) sb.append(" NOT NULL");
                    // The default value and the identity text are written as they are, without
                    // quoting.
                    if (c.defaultValue != null) sb.append(" DEFAULT ").append(c.defaultValue);
                    if (c.identity != null) sb.append(' ').append(c.identity);
                    if (c.unique) sb.append(" UNIQUE");
                    if (c.primaryKey) pk.append(pk.length() > 0 ? ", " : "").append(quoteName(c.name));
                }
                if (pk.length() > 0) sb.append(", PRIMARY KEY (").append(pk).append(')');
                sb.append(')');
            }
            // Charset and row format are table options written after the closing parenthesis.
            if (s.getEncoding() != null) sb.append(" DEFAULT CHARSET=").append(s.getEncoding());
            if (s.getRowFormat() != null) sb.append(" ROW_FORMAT=").append(s.getRowFormat());
            if (s.getSelect() != null) { sb.append(" AS "); write(sb, s.getSelect(), false); }
        } else if (o instanceof DropTableStatement) {
            DropTableStatement s = (DropTableStatement) o;
            sb.append("DROP TABLE ").append(s.isIfExists() ? "IF EXISTS " : "");
            table(sb, s.getParent());
        } else if (o instanceof AlterStatement && ((AlterStatement) o).getClause() instanceof RenameSource) {
            // RENAME TABLE a TO b: the form both MySQL/MariaDB and Derby take.
            sb.append("RENAME TABLE ");
            // Both sides are written as table sources through table().
            table(sb, ((AlterStatement) o).getParent());
            sb.append(" TO ");
            table(sb, ((RenameSource) ((AlterStatement) o).getClause()).getTarget());
        } else if (o instanceof AlterStatement) {
            sb.append("ALTER TABLE ");
            table(sb, ((AlterStatement) o).getParent());
            // The clause is written through its toString, after the table.
            sb.append(' ').append(((AlterStatement) o).getClause());
        } else if (o instanceof RenameStatement) {
            sb.append("RENAME TABLE ");
            table(sb, ((RenameStatement) o).getTable());
            sb.append(" TO ");
            table(sb, ((RenameStatement) o).getNewName());
        } else if (o instanceof CreateDatabase) {
            CreateDatabase d = (CreateDatabase) o;
            // Properties follow the name as name = 'value' pairs, separated by commas; values are
            // quoted as strings, and names are written without quoting.
            sb.append("CREATE DATABASE ").append(d.isIfNotExists() ? "IF NOT EXISTS " : "").append(quoteName(d.getDatabaseName()));
            for (int i = 0; i < d.getPropertyCount(); i++) {
                sb.append(i > 0 ? ", " : " ").append(d.getProperty(i).name).append(" = ").append(quoteString(d.getProperty(i).getValue()));
            }
        } else if (o instanceof CreateIndexStatement) {
            CreateIndexStatement s = (CreateIndexStatement) o;
            sb.append(s.isUnique() ? "CREATE UNIQUE INDEX " : "CREATE INDEX ").append(quoteName(s.getIndexName())).append(" ON ");
            table(sb, s.getParent());
            sb.append(" (");
            // Index columns are written by name only, with no sort order.
            for (int i = 0; i < s.getColumns().size(); i++) sb.append(i > 0 ? ", " : "").append(quoteName(s.getColumns().get(i).getName()));
            sb.append(')');
        } else if (o instanceof DropIndexStatement) {
            sb.append("DROP INDEX ").append(quoteName(((DropIndexStatement) o).getIndexName())).append(" ON ");
            table(sb, ((DropIndexStatement) o).getParent());
        } else if (o instanceof CreateViewStatement) {
            sb.append("CREATE VIEW ");
            table(sb, ((CreateViewStatement) o).getParent());
            sb.append(" AS ");
            write(sb, ((CreateViewStatement) o).getQuery(), false);
        } else if (o instanceof SqlQuery) {
            // An SqlQuery is written as CACHE, then an optional target table, then its statement.
            sb.append("CACHE ");
            if (((SqlQuery) o).getTable() != null) { table(sb, ((SqlQuery) o).getTable()); sb.append(' '); }
            write(sb, ((SqlQuery) o).getStatement(), false);
        } else if (o instanceof SelectStatement && !(o instanceof InsertNode)) {
            // A simple select: with no columns it writes *, and it writes FROM and WHERE only when
            // they are set.
            SelectStatement s = (SelectStatement) o;
            sb.append("SELECT ");
            if (s.getColumns().isEmpty()) sb.append('*');
            else list(sb, s.getColumns(), true);
            if (s.getParent() != null) { sb.append(" FROM "); table(sb, s.getParent()); }
            where(sb, s.getFilter());
        } else if (o instanceof PropertyPath) {
            table(sb, (PropertyPath) o);
        } else if (o instanceof ConstantValue) {
            // Constant values go through toSql, the same path as literal expressions.
            sb.append(toSql((ConstantValue) o));
        } else if (o instanceof OrderItem) {
            write(sb, ((OrderItem) o).getExpression(), false);
            if (((OrderItem) o).isDescending()) sb.append(" DESC");
        } else if (o instanceof java.util.Collection) {
            // A collection keeps the caller's selectList flag, so a list nested in a select list
            // still writes aliases.
            list(sb, (java.util.Collection<?>) o, selectList);
        } else if (o instanceof Expression) {
            expression(sb, (Expression) o, selectList);
        } else {
            // Any other class throws IllegalArgumentException naming the class.
            throw new IllegalArgumentException("Cannot write " + o.getClass().getSimpleName() + " as SQL.");
        }
    }

    private static void expression(StringBuilder sb, Expression e, boolean selectList) {
        if (e instanceof LiteralExpr) {
            LiteralExpr l = (LiteralExpr) e;
            ConstantValue v = l.getConstant();
            // For a DATETIME constant whose whole format is DATE, TIME or TIMESTAMP, that word is
            // written first, then the literal.
            if (v.getType() == DataType.DATETIME && v.getFormat() != null && v.getFormat().matches("DATE|TIME|TIMESTAMP")) sb.append(v.getFormat()).append(' ');
            // A NUMBER whose value is held as a String is written as that exact text, so its
            // spelling, such as 0x1F or 1.50, is kept; all other literals go through toSql.
            sb.append(v.getType() == DataType.NUMBER && v.getValue() instanceof String ? (String) v.getValue() : toSql(v));
            if (selectList && l.isAliased()) sb.append(" AS ").append(quoteName(l.getAlias()));
        } else if (e instanceof StarColumnRef) {
            // Written as t.* using the table's alias, or its name when it has none; without a
            // table it is a bare *.
            PropertyPath st = ((StarColumnRef) e).getTable();
            if (st != null) sb.append(quoteName(st.getAlias() != null ? st.getAlias() : st.getName())).append('.');
            sb.append('*');
        } else if (e instanceof ExpressionColumn) {
            ExpressionColumn c = (ExpressionColumn) e;
            // A column with an expression writes the expression. In a select list, AS alias is
            // added only when the alias differs from the column name, so a column x with alias x
            // is not written as x AS x.
            if (c.getExpression() != null) {
                write(sb, c.getExpression(), false);
                if (selectList && c.getAlias() != null && !c.getAlias().equals(c.getName())) sb.append(" AS ").append(quoteName(c.getAlias()));
                return;
            }
            // The path's table part, when set, then its alias or name, then the column name, each
            // quoted.
            if (c.getTable() != null) {
                PropertyPath t = c.getTable();
                if (t.getTable() != null) sb.append(quoteName(t.getTable())).append('.');
                sb.append(quoteName(t.getAlias() != null ? t.getAlias() : t.getName())).append('.');
            }
            // A column named ? is the parameter marker and is written bare, never quoted.
            sb.append("?".equals(c.getName()) ? "?" : quoteName(c.getName()));
            if (selectList && c.isAliased()) sb.append(" AS ").append(quoteName(c.getAlias()));
        } else if (e instanceof ColumnRef) {
            ColumnRef c = (ColumnRef) e;
            // An expression, when set, takes the place of the qualified name.
            if (c.getExpression() != null) write(sb, c.getExpression(), false);
            else {
                if (c.getTable() != null) sb.append(quoteName(c.getTable().getAlias() != null ? c.getTable().getAlias() : c.getTable().getName())).append('.');
                sb.append(quoteName(c.getName()));
            }
            // The alias is written only when it is set, marked as an alias, and different from the
            // name.
            if (selectList && c.isAliased() && c.getAlias() != null && !c.getAlias().equals(c.getName())) sb.append(" AS ").append(quoteName(c.getAlias()));
        } else if (e instanceof FunctionCall) {
            function(sb, (FunctionCall) e);
            // In a select list, an aliased call gets AS alias after the closing parenthesis or
            // OVER clause.
            if (selectList && e instanceof FunctionCall && ((FunctionCall) e).isAliased()) sb.append(" AS ").append(quoteName(((FunctionCall) e).getAlias()));
        } else if (e instanceof SubqueryExpression) {
            sb.append('(');
            write(sb, ((SubqueryExpression) e).getQuery(), false);
            sb.append(')');
            if (selectList && ((SubqueryExpression) e).isAliased()) sb.append(" AS ").append(quoteName(((SubqueryExpression) e).getAlias()));
        } else if (e instanceof WrappedExpression) {
            sb.append('(');
            write(sb, ((WrappedExpression) e).getBody(), false);
            sb.append(')');
            if (selectList && ((WrappedExpression) e).getAlias() != null) sb.append(" AS ").append(quoteName(((WrappedExpression) e).getAlias()));
        } else if (e instanceof PairExpression) {
            PairExpression p = (PairExpression) e;
            // With no left side the operator is a prefix, written directly before the operand with
            // no space.
            if (p.getLeft() == null) {
                sb.append(p.getOperatorText());
                operand(sb, p.getRight(), p);
            } else {
                operand(sb, p.getLeft(), p);
                sb.append(' ').append(p.getOperatorText()).append(' ');
                operand(sb, p.getRight(), p);
            }
        } else if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            operand(sb, b.getLeft(), b);
            // Only Or is written as OR; every other operator is written as AND.
            sb.append(b.getOperator() == LogicOperator.Or ? " OR " : " AND ");
            operand(sb, b.getRight(), b);
        } else if (e instanceof SubqueryNode) {
            // A SubqueryNode is written as EXISTS followed by the parenthesized query.
            sb.append("EXISTS (");
            write(sb, ((SubqueryNode) e).getQuery(), false);
            sb.append(')');
        } else if (e instanceof NotExpression && ((NotExpression) e).getOperand() instanceof SubqueryNode) {
            // NOT over a SubqueryNode becomes NOT EXISTS (...) rather than NOT (EXISTS ...).
            sb.append("NOT ");
            write(sb, ((NotExpression) e).getOperand(), false);
        } else if (e instanceof NotExpression && ((NotExpression) e).getOperand() instanceof BinaryPredicate
                && ((BinaryPredicate) ((NotExpression) e).getOperand()).getRight() instanceof InSubquery) {
            // NOT over a predicate whose right side is an InSubquery folds into x NOT IN followed
            // by the right side.
            BinaryPredicate in = (BinaryPredicate) ((NotExpression) e).getOperand();
            operand(sb, in.getLeft(), in);
            sb.append(" NOT IN ");
            write(sb, in.getRight(), false);
        } else if (e instanceof NotExpression) {
            // Any other NOT puts its operand in parentheses, so precedence stays as built.
            sb.append("NOT (");
            write(sb, ((NotExpression) e).getOperand(), false);
            sb.append(')');
        } else if (e instanceof CastExpression) {
            // Writes the left operand, the comparison text, an optional quantifier, then the
            // subquery, e.g. a > ALL followed by the query.
            CastExpression c = (CastExpression) e;
            write(sb, c.getLeftOperand(), false);
            sb.append(' ').append(c.getComparison().getText()).append(' ');
            if (c.getQuantifier() != null) sb.append(c.getQuantifier()).append(' ');
            write(sb, c.getSubquery(), false);
        } else if (e instanceof BinaryPredicate) {
            predicate(sb, (BinaryPredicate) e);
        } else {
            throw new IllegalArgumentException("Cannot write " + e.getClass().getSimpleName() + " as SQL.");
        }
    }

    private static void predicate(StringBuilder sb, BinaryPredicate p) {
        CompareOp op = p.getOp();
        // CompareOp.TRUE writes only the left side, as a bare truth test; FALSE writes the literal
        // FALSE.
        if (op == CompareOp.TRUE) { write(sb, p.getLeft(), false); return; }
        if (op == CompareOp.FALSE) { sb.append("FALSE"); return; }
        // A null left side gives a form that starts with the operator.
        if (p.getLeft() != null) {
            operand(sb, p.getLeft(), p);
            sb.append(' ');
        }
        // For REGEXP the quantifier slot marks negation: any non-null quantifier writes NOT before
        // the operator text, and no quantifier follows it.
        if (op == CompareOp.REGEXP && p.getQuantifier() != null) sb.append("NOT ");
        sb.append(op.getText()).append(' ');
        // BETWEEN bounds come from a PairExpression on the right and are written as low AND high,
        // with no parentheses and no ESCAPE.
        if (op == CompareOp.BETWEEN || op == CompareOp.NOT_BETWEEN) {
            PairExpression r = (PairExpression) p.getRight();
            write(sb, r.getLeft(), false);
            sb.append(" AND ");
            write(sb, r.getRight(), false);
            return;
        }
        if (p.getQuantifier() != null && op != CompareOp.REGEXP) sb.append(p.getQuantifier()).append(' ');
        operand(sb, p.getRight(), p);
        // The ESCAPE character is quoted as a string literal.
        if (p.getEscape() != null) sb.append(" ESCAPE ").append(quoteString(p.getEscape()));
    }

    private static void function(StringBuilder sb, FunctionCall f) {
        // Locale.ROOT keeps the upper-casing the same under any default locale; ordinary calls
        // still write the name in its original spelling.
        String n = f.getName().toUpperCase(java.util.Locale.ROOT);
        NodeList<Expression> a = f.getArguments();
        // An empty name is a bare parenthesized list, such as a row value (1, 2).
        if (n.isEmpty()) { sb.append('('); list(sb, a, false); sb.append(')'); return; }
        if (n.equals("CASE")) {
            // Qualifier letters give the shape of a CASE. O: the first argument is the operand
            // after CASE. E: the last argument is the ELSE result. The arguments in between are
            // WHEN/THEN pairs. Qualifier OE with [x, 1, 'a', 2, 'b', 'c'] gives CASE x WHEN 1 THEN
            // 'a' WHEN 2 THEN 'b' ELSE 'c' END.
            String flags = f.getQualifier() == null ? "" : f.getQualifier();
            int i = 0, end = a.size() - (flags.contains("E") ? 1 : 0);
            sb.append("CASE");
            if (flags.contains("O")) { sb.append(' '); write(sb, a.get(i++), false); }
            // The two tests together reduce to i < end, so a pair is read while its WHEN index is
            // before end.
            for (; i + 1 < end + 1 && i < end; i += 2) {
                sb.append(" WHEN "); write(sb, a.get(i), false);
                sb.append(" THEN "); write(sb, a.get(i + 1), false);
            }
            if (flags.contains("E")) { sb.append(" ELSE "); write(sb, a.get(a.size() - 1), false); }
            sb.append(" END");
            return;
        }
        // The qualifier is written after the value, as in INTERVAL 3 DAY.
        if (n.equals("INTERVAL")) { sb.append("INTERVAL "); write(sb, a.get(0), false); sb.append(' ').append(f.getQualifier()); return; }
        // An owner is quoted and put before the name as owner.name.
        if (f.getOwner() != null) sb.append(quoteName(f.getOwner())).append('.');
        sb.append(f.getName()).append('(');
        // CAST(x AS type) and CONVERT(x, type) take the target type from the qualifier; without
        // one they fall through to an ordinary argument list.
        if ((n.equals("CAST") || n.equals("CONVERT")) && f.getQualifier() != null) {
            write(sb, a.get(0), false);
            sb.append(n.equals("CAST") ? " AS " : ", ").append(f.getQualifier()).append(')');
            return;
        }
        // Written as EXTRACT(unit FROM x), with the unit taken from the qualifier.
        if (n.equals("EXTRACT") && f.getQualifier() != null) {
            sb.append(f.getQualifier()).append(" FROM ");
            write(sb, a.get(0), false);
            sb.append(')');
            return;
        }
        // The modifier text goes inside the parentheses before the arguments, e.g. COUNT(DISTINCT
        // a) when the modifier is DISTINCT.
        if (f.getModifier() != null) sb.append(f.getModifier()).append(' ');
        list(sb, a, false);
        sb.append(')');
        // The window clause is written from its toString inside OVER (...).
        if (f.getOverClause() != null) sb.append(" OVER (").append(f.getOverClause()).append(')');
    }
}
