package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RewriterTest {

    private static final String[] SUBSTITUTE = {"FunctionSubstitute"};
    private static final String MYSQL_TIME = "NOW,CURDATE,CURTIME,TIMESTAMPADD,CURRENT_TIME,CURRENT_TIMESTAMP,EXTRACT";

    private static String normalize(String sql, String[] options, String... functions) throws Exception {
        SqlNode node = SqlParser.parse(sql);
        QueryRewriter.normalize(node, options, functions);
        return node.toString();
    }

    @Test
    void microsecondBecomesExtractWhenProviderLacksIt() throws Exception {
        assertEquals("SELECT EXTRACT(MICROSECOND FROM t.d) AS m FROM t WHERE EXTRACT(MICROSECOND FROM t.d) > 5",
                normalize("SELECT MICROSECOND(t.d) AS m FROM t WHERE MICROSECOND(t.d) > 5", SUBSTITUTE, MYSQL_TIME));
    }

    @Test
    void supportedFunctionsAndOtherOptionsAreKept() throws Exception {
        String sql = "SELECT CURTIME(), MICROSECOND(d) FROM t";
        assertEquals(sql, normalize(sql, SUBSTITUTE, MYSQL_TIME + ",MICROSECOND"));
        assertEquals(sql, normalize(sql, new String[] {"Other"}, MYSQL_TIME));
    }

    @Test
    void curtimeRewrittenToWhatTheProviderHas() throws Exception {
        assertEquals("SELECT DATE_FORMAT(CURRENT_TIMESTAMP(), '%H:%i:%s') AS x FROM t",
                normalize("SELECT CURTIME() AS x FROM t", SUBSTITUTE, "DATE_FORMAT,CURRENT_TIMESTAMP"));
        assertEquals("SELECT CURRENT_TIME() AS x FROM t",
                normalize("SELECT CURTIME() AS x FROM t", SUBSTITUTE, "CURRENT_TIME"));
        // no equivalent available: the call stays
        assertEquals("SELECT CURTIME() FROM t", normalize("SELECT CURTIME() FROM t", SUBSTITUTE, "NOW"));
    }

    @Test
    void timestampAddBecomesDateAddInMilliseconds() throws Exception {
        assertEquals("SELECT a FROM t WHERE d < DATEADD('MILLISECOND', 5000 / 1000, t.e)",
                normalize("SELECT a FROM t WHERE d < TIMESTAMPADD(MICROSECOND, 5000, t.e)", SUBSTITUTE, "DATEADD"));
        assertEquals("SELECT DATEADD('DAY', 1, e) FROM t",
                normalize("SELECT TIMESTAMPADD(day, 1, e) FROM t", SUBSTITUTE, "DATEADD"));
    }

    @Test
    void conditionUtilRewritesOnlyChangedPaths() throws Exception {
        SelectQuery q = (SelectQuery) SqlParser.parse("SELECT a FROM t WHERE a = 1 AND (b > 2 OR c < 3)");
        AbstractRowProcessor where = q.getWhere();
        ExpressionVisitor qualify = new ExpressionVisitor() {
            public boolean accept(Expression e, Expression parent) {
                return e instanceof ExpressionColumn && "b".equals(((ExpressionColumn) e).getName());
            }

            public Expression rewrite(Expression e, Expression parent) {
                return new ExpressionColumn(new TableRef("x"), "b");
            }
        };
        SqlExpr out = ConditionUtil.rewriteTree(where, null, qualify);
        assertNotSame(where, out);
        assertSame(((BinaryExpression) where).getLeft(), ((BinaryExpression) out).getLeft());
        assertEquals("a = 1 AND (x.b > 2 OR c < 3)", out.toString());
        assertSame(where, ConditionUtil.rewriteTree(where, null, new ExpressionConverter()));
        assertEquals("a = 1 AND (x.b > 2 OR c < 3)", ConditionUtil.conjoin(null, out).toString());
    }
}
