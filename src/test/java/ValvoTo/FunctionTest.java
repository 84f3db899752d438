/*
 * Calls SQL-style functions directly through evaluate with a context built from null. It checks
 * result values, their Java types and exact error messages. Aggregates are checked through
 * describe, which derives the result column's SQL type from the argument expressions. Formatters
 * are called through format and formatAttribute. The last test parses a query and rewrites its VAR
 * columns into VAR_SAMP in place.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class FunctionTest {

    private static Object eval(FunctionInfo f, Object... args) throws Exception {
        // Each call gets a fresh context, so no state carries between evaluations.
        return f.evaluate(new EvalContext(null), args);
    }

    @Test
    void mathFunctions() throws Exception {
        // ABS of an Integer gives a Double, and ATAN of a string also gives a Double. SIN, ATAN2
        // and POWER return strings, so each assertion also fixes the result type.
        assertEquals(3.0, eval(new AbsFunction(), -3));
        assertEquals(Math.PI / 4, (Double) eval(new AtanFunction(), "1"), 1e-12);
        // TRUNC cuts toward zero at two places: -3.789 gives -3.78, where rounding would give
        // -3.79.
        assertEquals(new BigDecimal("-3.78"), eval(new TruncFunction(), -3.789, 2));
        assertNull(eval(new AbsFunction(), (Object) null));
        assertEquals("0.0", eval(new SinFunction(), 0));
        assertEquals("0.7853981633974483", eval(new AtanFunction2(), "1"));
        assertEquals("8", eval(new PowerFunction(), 2, 3));
        // The same seed, 7, yields the same value on both calls.
        assertEquals(eval(new RandFunction(), 7), eval(new RandFunction(), 7));

        EvaluationException count = assertThrows(EvaluationException.class, () -> eval(new AbsFunction(), 1, 2));
        assertEquals("Wrong number of parameters in the function ABS.", count.getMessage());
        EvaluationException type = assertThrows(EvaluationException.class, () -> eval(new TruncFunction(), true));
        assertEquals("The parameter is not a numeric.", type.getMessage());
        // A non-numeric string fails in number conversion with SqlException rather than an
        // EvaluationException.
        SqlException text = assertThrows(SqlException.class, () -> eval(new TanFunction(), "x"));
        assertEquals("The value is not a valid number. Provided [x].", text.getMessage());
    }

    @Test
    void stringFunctions() throws Exception {
        assertEquals("llo", eval(new RightFunction(), "hello", 3));
        assertEquals("   ", eval(new SpaceFunction(), 3));
        assertEquals("6162", eval(new HexFunction(), "ab"));
        assertEquals("FF", eval(new HexFunction(), 255));
        // Positions are 1-based and 0 means not found. With start 2, the search in abca skips the
        // first a and finds the one at 4.
        assertEquals(2, eval(new CharIndexFunction(), "b", "abc"));
        assertEquals(4, eval(new CharIndexFunction(), "a", "abca", 2));
        assertEquals(0, eval(new CharIndexFunction(), "z", "abc"));
        // Index -1 counts from the end and returns the last piece, c.
        assertEquals("c", eval(new SplitFunction(), "a,b,c", ",", -1));

        SqlException e = assertThrows(SqlException.class, () -> eval(new RightFunction(), "hello"));
        assertEquals("You must set two parameters.", e.getMessage());
        // This assignment compiles because EvaluationException is a subclass of SqlException, but
        // the two functions report a missing argument with different messages.
        e = assertThrows(EvaluationException.class, () -> eval(new CharIndexFunction(), "a"));
        assertEquals("Wrong number of parameters in the function CHARINDEX.", e.getMessage());
    }

    @Test
    void dateFunctions() throws Exception {
        // Adding two days to 2024-01-30 crosses the month end and gives 2024-02-01.
        assertEquals("2024-02-01", eval(new DateAddFunction(), "day", 2, "2024-01-30"));
        // Quarter q adds three months, so January 30 becomes April 30. The fourth argument is the
        // output pattern.
        assertEquals("2024-04-30", eval(new DateAddFunction(), "q", 1, "2024-01-30", "yyyy-MM-dd"));
        // January 31 to March 1 is only 30 days apart, yet the result is 2 months.
        assertEquals(2L, eval(new DateDiffFunction(), "month", "2024-01-31", "2024-03-01"));
        assertEquals(29, eval(new DayOfMonthFunction(), "2024-02-29 10:00:00"));
        assertEquals("2024-02-29", eval(new DateFunction(), "2024-02-29 10:00:00").toString());
        assertEquals("2024-02-29 13:05:06.007", eval(new DateTimeFromPartsFunction(), 2024, 2, 29, 13, 5, 6, 7).toString());
        // Fraction 5 with precision 3 renders as .500, while hours, minutes and seconds are not
        // zero padded.
        assertEquals("13:5:6.500", eval(new TimeFromPartsFunction(), 13, 5, 6, 5, 3));

        EvaluationException e = assertThrows(EvaluationException.class,
                () -> eval(new DateDiffFunction(), "fortnight", "2024-01-01", "2024-02-01"));
        assertEquals("Invalid date part string [fortnight],", e.getMessage());
        // A null input makes the conversion throw rather than return null.
        e = assertThrows(EvaluationException.class, () -> eval(new StrToDateFunction(), null, "yyyy"));
        assertEquals("Convert String to Date fail.", e.getMessage());
    }

    @Test
    void aggregateFunctions() throws Exception {
        CountFunction count = new CountFunction(false);
        assertTrue(count.isAggregate());
        // Evaluated on a single null argument, COUNT returns 1.
        assertEquals(1, eval(count, (Object) null));
        ExpressionInfo arg = new ExpressionInfo(new ColumnInfo("a", Types.SMALLINT, 0), null);
        // COUNT's result is INTEGER whatever the argument's type.
        assertEquals(Types.INTEGER, count.describe(new ExpressionInfo[] {arg}).getColumn().getSqlType());

        // A result typed from the argument (-99): SUM widens SMALLINT to BIGINT.
        AggregateFunction sum = new AggregateFunction("SUM", -99, true) {
            @Override
            public Object evaluate(EvalContext context, Object[] param) {
                return param[0];
            }
        };
        assertEquals(Types.BIGINT, sum.describe(new ExpressionInfo[] {arg}).getColumn().getSqlType());
        // describe rejects a second argument before any evaluation happens.
        EvaluationException e = assertThrows(EvaluationException.class, () -> sum.describe(new ExpressionInfo[] {arg, arg}));
        assertEquals("Wrong list of parameters in the aggregate function SUM", e.getMessage());
    }

    @Test
    void formatters() throws Exception {
        // The hash comes back Base64 encoded, while the HMAC below is hex and is compared in lower
        // case.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", eval(new Sha2HashFormatter(), "abc"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                new HmacSha256Function().format("The quick brown fox jumps over the lazy dog", new String[] {"key", "false"}).toLowerCase());
        // With no values, the first parameter is the default; a value present is returned instead.
        assertEquals("a", new AttributeDefaultFunction().formatAttribute(new String[0], new String[] {"a"}));
        assertEquals("x", new AttributeDefaultFunction().formatAttribute(new String[] {"x"}, new String[] {"a"}));
        // 3 and 1 tie at two occurrences each, and the result is 3.
        assertEquals("3", new ArrayModeFunction().formatAttribute(new String[] {"3", "1", "3", "1", "2"}, new String[] {"2"}));
        // A tab becomes backslash-t, and a double quote below becomes backslash-quote.
        assertEquals("a\\tb", eval(new TsvEscapeFunction(), "a\tb"));
        assertEquals("a\\\"b", eval(new JsonEscapeFormatter(), "a\"b"));

        SqlException e = assertThrows(SqlException.class, () -> new HmacSha256Function().format("v", new String[0]));
        assertEquals("You must set at least one parameter.", e.getMessage());
        // Two values passed to a single-value formatter are rejected.
        e = assertThrows(SqlException.class, () -> new Sha2HashFormatter().formatAttribute(new String[] {"a", "b"}, new String[0]));
        assertEquals("This formatter accepts only single valued attributes.", e.getMessage());
    }

    @Test
    void varianceRewriteKeepsModifierAndAlias() throws Exception {
        // Each of the three columns is matched and then replaced in place. The printed query must
        // keep DISTINCT, ALL, the missing modifier and each alias exactly as written.
        SelectQuery q = NameParser.parse("SELECT VAR(DISTINCT x) AS v, VAR(ALL y), VAR(z) AS w FROM t").getSelect();
        NodeList<ColumnNode> cols = q.getColumns();
        SampleVarianceFunction var = new SampleVarianceFunction();
        for (int i = 0; i < cols.size(); i++) {
            assertTrue(var.matches(cols.get(i)));
            cols.set(i, (ColumnNode) var.rewrite(cols.get(i)));
        }
        assertEquals("SELECT VAR_SAMP(DISTINCT x) AS v, VAR_SAMP(ALL y), VAR_SAMP(z) AS w FROM t", q.toString());
    }
}
