package ValvoTo;

/** An expression that the engine evaluates itself, on the current row of a cursor. */
public interface EvaluableExpression {
    Object evaluate(EvaluationContext ctx, ResultCursor row) throws Exception;

    ValueType getValueType(EvaluationContext ctx) throws Exception;
}
