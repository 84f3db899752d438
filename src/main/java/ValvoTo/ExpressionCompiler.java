package ValvoTo;

/** Prepares expressions for repeated evaluation (CompiledExpression). */
public class ExpressionCompiler {
    public static final ExpressionCompiler INSTANCE = new ExpressionCompiler();

    public CompiledExpression compile(Expression expression) {
        return new CompiledExpression(expression);
    }
}
