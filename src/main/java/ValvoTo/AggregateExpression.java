package ValvoTo;

/** An aggregate function node. */
public interface AggregateExpression {
    /** True when the aggregate takes "*" as argument (COUNT). */
    boolean allowsStar();
}
