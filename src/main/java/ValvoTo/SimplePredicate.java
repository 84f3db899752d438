package ValvoTo;

/** A comparison of two operands, as the planner turns it into a WHERE fragment or a range. */
public interface SimplePredicate extends LeafNode {
    CompareOp getOperator();

    /** True when the comparison cannot propagate values (it uses a quantifier or escape). */
    boolean isInactive();

    /** True when the comparison also holds for NULLs (IS, <=>). */
    boolean isNullSafe();

    ConditionPlan resolve(PlanContext options, boolean exact, PropertyPath table, ColumnMap colMap,
                          ExpressionCollector params, SessionContext2 context) throws Exception;
}
