package ValvoTo;

/** One bound of a column's range: the column compared with another column (or constant) by an operator. */
public final class RangeCondition {
    private final ColumnKey other;
    private final CompareOp operator;
    private final PropagationLevel level;

    public RangeCondition(ColumnKey other, CompareOp operator, PropagationLevel level) {
        this.other = other;
        this.operator = operator;
        this.level = level;
    }

    public ColumnKey getOther() { return other; }

    public CompareOp getOperator() { return operator; }

    public PropagationLevel getLevel() { return level; }

    /** An equality whose values may be carried from one column to the other. */
    public boolean propagates() { return operator == CompareOp.EQUAL && level != PropagationLevel.Inactive; }
}
