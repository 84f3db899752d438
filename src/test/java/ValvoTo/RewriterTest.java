/*
 * Tests query rewriting on parsed SQL trees. QueryRewriter.normalize, with the FunctionSubstitute
 * option, replaces functions the provider lacks with ones from its function list.
 * ConditionUtil.rewriteTree copies only the branches a visitor changes, SubqueryLifter folds
 * constant arithmetic, and ColumnRewriter pulls derived-table expressions into the outer query.
 * Executor evaluates a SELECT that has no tables. Each check parses text, rewrites the tree in
 * place or as a copy, and compares the printed SQL.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RewriterTest {

    /**
     * Option list that turns function substitution on; any other option leaves calls as written.
     */
    private static final String[] SUBSTITUTE = {"FunctionSubstitute"};
    /**
     * Provider function list without MICROSECOND, so that is the call normalize rewrites while the
     * listed ones stay.
     */
    private static final String MYSQL_TIME = "NOW,CURDATE,CURTIME,TIMESTAMPADD,CURRENT_TIME,CURRENT_TIMESTAMP,EXTRACT";

    /**
     * Parses sql, lets normalize change the tree in place with the given options and the
     * provider's supported function names, and returns the printed tree for the assertions.
     */
    private static String normalize(String sql, String[] options, String... functions) throws Exception {
        SqlNode node = SqlParser.parse(sql);
        QueryRewriter.normalize(node, options, functions);
        return node.toString();
    }

    @Test
    void microsecondBecomesExtractWhenProviderLacksIt() throws Exception {
        // Both occurrences, in the select list and in WHERE, are rewritten, and the alias m is
        // kept.
        assertEquals("SELECT EXTRACT(MICROSECOND FROM t.d) AS m FROM t WHERE EXTRACT(MICROSECOND FROM t.d) > 5",
                normalize("SELECT MICROSECOND(t.d) AS m FROM t WHERE MICROSECOND(t.d) > 5", SUBSTITUTE, MYSQL_TIME));
    }

    @Test
    void supportedFunctionsAndOtherOptionsAreKept() throws Exception {
        String sql = "SELECT CURTIME(), MICROSECOND(d) FROM t";
        // Once MICROSECOND is in the provider's list, or substitution is not among the options,
        // the text comes back unchanged; in UPDATE, both SET and WHERE are rewritten as in SELECT.
        assertEquals(sql, normalize(sql, SUBSTITUTE, MYSQL_TIME + ",MICROSECOND"));
        assertEquals(sql, normalize(sql, new String[] {"Other"}, MYSQL_TIME));
        assertEquals("UPDATE t SET m = EXTRACT(MICROSECOND FROM d) WHERE EXTRACT(MICROSECOND FROM e) = 0",
                normalize("UPDATE t SET m = MICROSECOND(d) WHERE MICROSECOND(e) = 0", SUBSTITUTE, MYSQL_TIME));
    }

    @Test
    void curtimeRewrittenToWhatTheProviderHas() throws Exception {
        // Without CURRENT_TIME, but with DATE_FORMAT and CURRENT_TIMESTAMP available, CURTIME()
        // becomes a formatted timestamp; when CURRENT_TIME is listed, it is chosen instead.
        assertEquals("SELECT DATE_FORMAT(CURRENT_TIMESTAMP(), '%H:%i:%s') AS x FROM t",
                normalize("SELECT CURTIME() AS x FROM t", SUBSTITUTE, "DATE_FORMAT,CURRENT_TIMESTAMP"));
        assertEquals("SELECT CURRENT_TIME() AS x FROM t",
                normalize("SELECT CURTIME() AS x FROM t", SUBSTITUTE, "CURRENT_TIME,DATE_FORMAT"));
        // no equivalent available: the call stays
        assertEquals("SELECT CURTIME() FROM t", normalize("SELECT CURTIME() FROM t", SUBSTITUTE, "NOW"));
    }

    @Test
    void timestampAddBecomesDateAddInMilliseconds() throws Exception {
        // A MICROSECOND unit turns into a MILLISECOND step with the count divided by 1000, so 5000
        // becomes 5000 / 1000, left unfolded; the lower-case unit day comes out quoted and upper
        // case.
        assertEquals("SELECT a FROM t WHERE d < DATEADD('MILLISECOND', 5000 / 1000, t.e)",
                normalize("SELECT a FROM t WHERE d < TIMESTAMPADD(MICROSECOND, 5000, t.e)", SUBSTITUTE, "DATEADD"));
        assertEquals("SELECT DATEADD('DAY', 1, e) FROM t",
                normalize("SELECT TIMESTAMPADD(day, 1, e) FROM t", SUBSTITUTE, "DATEADD"));
        // not the unit, count, value form: kept as written
        assertEquals("SELECT TIMESTAMPADD('day', 1) FROM t", normalize("SELECT TIMESTAMPADD('day', 1) FROM t", SUBSTITUTE, "DATEADD"));
    }

    @Test
    void conditionUtilRewritesOnlyChangedPaths() throws Exception {
        SelectQuery q = (SelectQuery) SqlParser.parse("SELECT a FROM t WHERE a = 1 AND (b > 2 OR c < 3)");
        AbstractRowProcessor where = q.getWhere();
        // Matches only the column b, and rewrite replaces it with x.b; every other node passes
        // through.
        ExpressionVisitor qualify = new ExpressionVisitor() {
            public boolean accept(Expression e, Expression parent) {
                return e instanceof ExpressionColumn && "b".equals(((ExpressionColumn) e).getName());
            }

            public Expression rewrite(Expression e, Expression parent) {
                return new ExpressionColumn(new TableRef("x"), "b");
            }
        };
        // rewriteTree returns a new root because b changed, yet the untouched left branch a = 1 is
        // the same object. With an ExpressionConverter that changes nothing, the original root
        // itself comes back.
        SqlExpr out = ConditionUtil.rewriteTree(where, null, qualify);
        assertNotSame(where, out);
        assertSame(((BinaryExpression) where).getLeft(), ((BinaryExpression) out).getLeft());
        assertEquals("a = 1 AND (x.b > 2 OR c < 3)", out.toString());
        assertSame(where, ConditionUtil.rewriteTree(where, null, new ExpressionConverter()));
        // conjoin with a null first condition yields the other condition alone.
        assertEquals("a = 1 AND (x.b > 2 OR c < 3)", ConditionUtil.conjoin(null, out).toString());
    }

    @Test
    void subqueryLifterFoldsConstantArithmetic() throws Exception {
        SqlNode node = SqlParser.parse("SELECT a FROM t WHERE b > 2 * 3 + 1 AND c = (10 - 4) / 4 AND d < e + 1");
        // rewriteRoot returns true when it folded something: 2 * 3 + 1 gives 7 and (10 - 4) / 4
        // gives 1.5, so division is not integer division; e + 1 holds a column and stays. A WHERE
        // with nothing to fold returns false.
        assertTrue(new SubqueryLifter().rewriteRoot(node));
        assertEquals("SELECT a FROM t WHERE b > 7 AND c = 1.5 AND d < e + 1", node.toString());
        SqlNode plain = SqlParser.parse("SELECT a FROM t WHERE b = 1");
        assertFalse(new SubqueryLifter().rewriteRoot(plain));
    }

    @Test
    void derivedTableColumnsMoveIntoTheOuterQuery() throws Exception {
        SelectQuery q = (SelectQuery) SqlParser.parse(
                "SELECT x.a, c, x.c * 2 AS d FROM (SELECT t.a, t.b + 1 AS c FROM t) x WHERE x.a > 1 AND c < 5");
        // getParent gives the FROM source, here the derived table x, and its query and alias seed
        // the ColumnRewriter that maps x's columns to their defining expressions.
        PropertyPath derived = q.getParent();
        ColumnRewriter columns = new ColumnRewriter(new PropertyPath(derived.getQuery(), derived.getAlias()));
        for (int i = 0; i < q.getColumns().size(); i++) {
            // Each select item is rewritten alone and written back at its index; c and x.c both
            // resolve to x.b + 1, and the product gains parentheses: (x.b + 1) * 2.
            q.getColumns().set(i, (ColumnNode) ConditionUtil.rewriteTree(q.getColumns().get(i), null, columns));
        }
        q.setWhere((AbstractRowProcessor) ConditionUtil.rewriteTree(q.getWhere(), null, columns));
        // After the columns are rewritten, FROM switches to the base table t under the alias x, so
        // the rewritten x.b references still resolve.
        q.setParent(new TableRef(null, null, "t", "x"));
        assertEquals("SELECT x.a, x.b + 1 AS c, (x.b + 1) * 2 AS d FROM t AS x WHERE x.a > 1 AND x.b + 1 < 5", q.toString());
    }

    @Test
    void executorEvaluatesQueriesWithoutTables() throws Exception {
        // Without tables, 1 + 2 * 3 gives 7, 7 DIV 2 gives 3 and -(4) gives -4, and the row holds
        // the numbers as strings; getValue counts from 0, so index 1 is 'ab'.
        MetadataResult r = (MetadataResult) new Executor().execute(BatchQuery.parse("SELECT 1 + 2 * 3, 'ab', 7 DIV 2, -(4)"));
        assertTrue(r.next());
        assertArrayEquals(new Object[] {"7", "ab", "3", "-4"}, (Object[]) r.getRow());
        assertEquals("ab", r.getValue(1));
        assertFalse(r.next());
        // A column name with no table to read it from fails with an Unknown column message.
        SqlException e = assertThrows(SqlException.class, () -> new Executor().execute(BatchQuery.parse("SELECT a + 1")));
        assertTrue(e.getMessage().startsWith("Unknown column"));
    }
}
