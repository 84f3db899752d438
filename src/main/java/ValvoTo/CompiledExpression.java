package ValvoTo;

/** An expression prepared once for repeated evaluation: its SQL text and the expression. */
public class CompiledExpression {
    private final Expression expression;
    private final String sql;

    public CompiledExpression(Expression expression) {
        this.expression = expression;
        this.sql = DatabaseProvider.createDefault().toSql(expression);
    }

    public Expression getExpression() { return expression; }

    public String getSql() { return sql; }
}
