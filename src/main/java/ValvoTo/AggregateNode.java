/*
 * Wraps a parsed function call as an aggregate node labelled with the upper-cased function name;
 * it always reports itself as aggregate and derived, and never as constant.
 */
package ValvoTo;

/** An aggregate function (COUNT, SUM, ...) over its argument nodes. */
public class AggregateNode extends ExprNode implements AggregateExpression, AtomicNode {
    private final FunctionCall function;

    public AggregateNode(FunctionCall function, Node parent) {
        super(function, function.getName().toUpperCase(), parent, true);
        this.function = function;
    }

    public FunctionCall getFunction() { return function; }

    /**
     * Only COUNT takes a star, compared ignoring case, so count(*) qualifies while SUM does not.
     */
    @Override
    public boolean allowsStar() { return "COUNT".equalsIgnoreCase(function.getName()); }

    @Override
    public boolean isAggregate() { return true; }

    @Override
    public boolean isDerived() { return true; }

    @Override
    public boolean isConstant() { return false; }
}
