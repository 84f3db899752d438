/*
 * Describes one join step: the join type, the joined table, its ON condition or USING names, the
 * index hint text, and the lateral and reversed flags. Several getters return the same field under
 * different names. The join's key columns come from explicit left and right lists when these are
 * given. Otherwise they come from a walk of the ON condition that keeps only column-to-column
 * equalities under AND, and getJoinKey pairs the two sides by index into a text key. All fields
 * except the two key lists are final, and clone builds a new clause from cloned table and
 * condition objects.
 */
package ValvoTo;

/**
 * The join that links a table source to the next one: its type, the joined table (which may carry
 * the next join), the ON condition or USING columns.
 */
public class JoinClause implements Visitable, Copyable {

    private final JoinType type;
    private final PropertyPath table;
    private final AbstractRowProcessor condition;
    private final NodeList<String> using;
    private final String options;
    private final boolean lateral;
    private final boolean reversed;
    /** Key columns given explicitly; otherwise they are read from the ON condition. */
    private NodeList<ColumnNode> leftColumns, rightColumns;

    public JoinClause(JoinType type, PropertyPath table, AbstractRowProcessor condition) {
        this(type, table, condition, null, null, false, false);
    }

    public JoinClause(JoinType type, PropertyPath table, AbstractRowProcessor condition, boolean lateral, boolean reversed) {
        this(type, table, condition, null, null, lateral, reversed);
    }

    public JoinClause(JoinType type, PropertyPath table, AbstractRowProcessor condition, NodeList<String> using, String options) {
        this(type, table, condition, using, options, false, false);
    }

    /** A join whose key columns are given: leftColumns.get(i) = rightColumns.get(i). */
    public JoinClause(JoinType type, PropertyPath table, AbstractRowProcessor condition, NodeList<ColumnNode> leftColumns,
                      NodeList<ColumnNode> rightColumns) {
        // This constructor leaves using and options null and lateral and reversed false.
        this(type, table, condition, null, null, false, false);
        this.leftColumns = leftColumns;
        this.rightColumns = rightColumns;
    }

    /** options and hints are both the index hints written after the joined table. */
    public JoinClause(JoinType type, PropertyPath table, AbstractRowProcessor condition, String options, String hints) {
        // options wins when both are given; hints is used only when options is null.
        this(type, table, condition, null, options != null ? options : hints, false, false);
    }

    public JoinClause(JoinType type, PropertyPath table, AbstractRowProcessor condition, NodeList<String> using, String options,
                      boolean lateral, boolean reversed) {
        this.type = type;
        this.table = table;
        this.condition = condition;
        this.using = using;
        this.options = options;
        this.lateral = lateral;
        this.reversed = reversed;
    }

    public JoinType getType() { return type; }

    public JoinType getJoinType() { return type; }

    public PropertyPath getTable() { return table; }

    public PropertyPath getRight() { return table; }

    public PropertyPath getPath() { return table; }

    public PropertyPath getTarget() { return table; }

    public TableRef getTableRef() { return TableRef.of(table); }

    public String getAlias() { return table == null ? null : table.getAlias(); }

    public AbstractRowProcessor getCondition() { return condition; }

    public NodeList<String> getUsing() { return using; }

    public NodeList<String> getUsingColumns() { return using; }

    /** Index hints written after the joined table, or null. */
    public String getOptions() { return options; }

    public String getHints() { return options; }

    public boolean isLateral() { return lateral; }

    public boolean isReversed() { return reversed; }

    public boolean isNatural() { return type == JoinType.NATURAL; }

    /**
     * A null type counts as not outer.
     */
    public boolean isOuter() { return type != null && type.isOuter(); }

    /** The columns of the left side compared by equality in the ON condition. */
    public NodeList<ColumnNode> getLeftColumns() { return leftColumns != null ? leftColumns : equalityColumns(true); }

    public NodeList<ColumnNode> getRightColumns() { return rightColumns != null ? rightColumns : equalityColumns(false); }

    /** The left and right columns of each equality of the condition, joined by ':' per pair. */
    public String getJoinKey() {
        // Entries are paired by index, so the right list must have at least as many entries as the
        // left. With L1 = R1 AND L2 = R2 the result is L1:R1,L2:R2, each column written through
        // String.valueOf; a null condition gives "".
        NodeList<ColumnNode> l = getLeftColumns(), r = getRightColumns();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.size(); i++) sb.append(i > 0 ? "," : "").append(l.get(i)).append(':').append(r.get(i));
        return sb.toString();
    }

    /**
     * Both sides use the same walk in the same order, so the i-th left column and the i-th right
     * column come from the same equality.
     */
    private NodeList<ColumnNode> equalityColumns(boolean left) {
        NodeList<ColumnNode> out = new NodeList<ColumnNode>();
        collect(condition, left, out);
        return out;
    }

    private static void collect(Expression e, boolean left, NodeList<ColumnNode> out) {
        // AND nodes are split recursively, so (A AND B) AND C is read as A, B, C from left to
        // right; an expression that is neither an AND nor a BinaryPredicate adds nothing.
        if (e instanceof BinaryExpression && ((BinaryExpression) e).getOperator() == LogicOperator.And) {
            collect(((BinaryExpression) e).getLeft(), left, out);
            collect(((BinaryExpression) e).getRight(), left, out);
        } else if (e instanceof BinaryPredicate) {
            BinaryPredicate p = (BinaryPredicate) e;
            // Only = between two column references counts; a comparison with a literal, such as x
            // = 5, or one with any other operator is skipped.
            if (p.getOp() == CompareOp.EQUAL && p.isLeftColumnRef() && p.isRightColumnRef()) {
                out.add((ColumnNode) (left ? p.getLeft() : p.getRight()));
            }
        }
    }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        // Only the table and the condition are visited; the USING names, the explicit key columns
        // and the clause itself are not.
        if (table != null) table.accept(visitor);
        if (condition != null) condition.handle(visitor);
    }

    @Override
    public Object clone() {
        // The table and the condition are cloned and the USING names are put in a new list; the
        // options String is passed on as it is.
        JoinClause c = new JoinClause(type, table == null ? null : (PropertyPath) table.clone(),
                condition == null ? null : (AbstractRowProcessor) condition.clone(),
                using == null ? null : new NodeList<String>(using), options, lateral, reversed);
        // A null list stays null, so a copy without explicit key columns keeps reading them from
        // its cloned condition.
        c.leftColumns = leftColumns == null ? null : new NodeList<ColumnNode>(leftColumns);
        c.rightColumns = rightColumns == null ? null : new NodeList<ColumnNode>(rightColumns);
        return c;
    }
}
