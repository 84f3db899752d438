/*
 * Wraps one comparison as a planner node whose zero, one or two children are the operands. resolve
 * renders the comparison as a WHERE fragment for one table only when every operand renders. It
 * returns null as soon as one operand does not, so the caller falls back for that table.
 */
package ValvoTo;

/** A comparison in the planner tree; it becomes a WHERE fragment of the table it reads. */
public class PredicateNode extends ExprNode implements SimplePredicate {
    private final BinaryPredicate predicate;
    private final JoinClause join;

    public PredicateNode(BinaryPredicate predicate, Node parent, JoinClause join, boolean inWhere) {
        super(predicate, predicate.getOperator().getText(), parent, true);
        this.predicate = predicate;
        this.join = join;
        if (inWhere) setClause(CLAUSE_WHERE);
    }

    public JoinClause getJoin() { return join; }

    public void setLeft(LeafNode left) { setSide(0, left); }

    public void setRight(LeafNode right) { setSide(1, right); }

    private void setSide(int i, LeafNode n) {
        while (getChildren().size() <= i) getChildren().add(null);
        getChildren().set(i, n);
        // The operand's parent is pointed back at this node so that walks up the tree reach the
        // predicate.
        if (n != null) n.setParentNode(this);
    }

    public boolean hasLeftOperand() { return predicate.getLeft() != null; }

    @Override
    public CompareOp getOperator() { return predicate.getOperator(); }

    /**
     * A comparison with a quantifier or an ESCAPE counts as inactive.
     */
    @Override
    public boolean isInactive() { return predicate.getQuantifier() != null || predicate.getEscape() != null; }

    @Override
    public boolean isNullSafe() { return getOperator() == CompareOp.IS || getOperator() == CompareOp.IS_NOT; }

    @Override
    public boolean isRangeable() { return false; }

    /**
     * The predicate as a plan for the table: its SQL when every operand is a column of the table
     * (or mapped onto it) or a constant, and exact when the match was exact; null otherwise.
     */
    @Override
    public ConditionPlan resolve(PlanContext options, boolean exact, PropertyPath table, ColumnMap colMap,
                                 ExpressionCollector params, SessionContext2 context) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < getChildren().size(); i++) {
            LeafNode c = getChildren().get(i);
            String part = operandSql(c, table, colMap);
            // A null child left by padding also renders as null here, so a half-filled predicate
            // is never sent.
            if (part == null) return null;
            // The operator goes between the two operands, for example "t.x = ?".
            if (i == 1) sql.append(' ').append(getOperator().getText()).append(' ');
            sql.append(part);
        }
        // With one operand, the operator text follows it.
        if (getChildren().size() == 1) sql.append(' ').append(getOperator().getText());
        WhereClause clause = new WhereClause(true, sql.toString(), null, !isNullSafe(), null);
        return new ConditionPlan(clause, exact, false);
    }

    private static String operandSql(LeafNode n, PropertyPath table, ColumnMap colMap) throws Exception {
        if (n instanceof BaseColumnNode) {
            BaseColumnNode col = (BaseColumnNode) n;
            if (col.isConstant()) return col.translate(null).getSql();
            // A mapped column takes precedence over the column's own table, since it renders the
            // name on the target table.
            ColumnNode mapped = colMap == null ? null : colMap.get(col);
            if (mapped instanceof BaseColumnNode) return ((BaseColumnNode) mapped).translate(null).getSql();
            PropertyPath t = col.getTable();
            // An unmapped column must have no table or one whose alias matches, as
            // ScanUtil.sameName judges it; a column of another table makes the predicate
            // unplannable here.
            if (t == null || ScanUtil.sameName(t.getAlias(), table.getAlias())) return col.translate(null).getSql();
            return null;
        }
        // A parameter becomes a positional ? marker.
        if (n instanceof ParamExpression) return "?";
        if (n instanceof ExprNode && n.isConstant() && ((ExprNode) n).getExpression() instanceof Expression)
            return DatabaseProvider.createDefault().toSql((Expression) ((ExprNode) n).getExpression());
        return null;
    }
}
