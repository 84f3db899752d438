/*
 * Wraps a literal ColumnNode as a planner operand: the constant is read from the wrapped literal,
 * and the node never counts as a column reference.
 */
package ValvoTo;

/** A constant operand in the planner tree. */
public class LiteralNode extends BaseColumnNode {
    private final ColumnNode literal;

    public LiteralNode(ColumnNode literal, Node parent, String alias) {
        this(literal, parent, literal.getName(), alias);
    }

    public LiteralNode(ColumnNode literal, Node parent, String name, String alias) {
        super(name, alias, parent);
        this.literal = literal;
    }

    public ColumnNode getRef() { return literal; }

    @Override
    public ConstantValue getConstant() { return literal.getConstant(); }

    @Override
    public boolean isColumnRef() { return false; }

    /**
     * A copy clones the wrapped literal and keeps this node's name and alias, but has no parent.
     */
    @Override
    protected BaseColumnNode copyExpr() throws Exception {
        return new LiteralNode((ColumnNode) literal.clone(), null, getName(), getAlias());
    }
}
