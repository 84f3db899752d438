/*
 * Pairs one target column key with the condition list that bounds it; both are fixed at
 * construction and read by RangePlan.getPropagations and RangeHolder to find propagating
 * equalities.
 */
package ValvoTo;

/** The conditions that bound one target column. */
public final class RangeSpec {
    private final ColumnKey target;
    private final ConditionList conditions;

    public RangeSpec(ColumnKey target, ConditionList conditions) {
        this.target = target;
        this.conditions = conditions;
    }

    public ColumnKey getTarget() { return target; }

    public ConditionList getConditions() { return conditions; }
}
