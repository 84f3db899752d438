package ValvoTo;

/**
 * Parsing entry points for the parts of a statement that other classes read on their own.
 */
public final class ExpressionParser {

    private ExpressionParser() {
    }

    /** A dotted name as {catalog, schema, name}; missing parts are null. */
    public static String[] parseObjectName(SqlParser parser) throws SqlException {
        return parser.parseObjectName();
    }

    /** One expression from the parser's current token. */
    public static Expression parseExpression(SqlParser parser) throws Exception {
        return parser.parseExpression();
    }

    /** The whole text as one expression. */
    public static Expression parseExpression(String text) throws Exception {
        SqlParser p = new SqlParser(text);
        Expression e = p.parseExpression();
        if (!p.isEnd()) throw p.error("Unexpected text after the expression.");
        return e;
    }
}
