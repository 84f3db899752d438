package ValvoTo;

/** Two queries combined by a set operator, as the rewriters and UnionRowSource take them apart. */
public class JoinNode2 extends CompoundStatement {
    public JoinNode2(InsertNode left, String operator, InsertNode right) {
        super(left, 0);
        setOperator(operator);
        setRight(right);
    }

    public SetOperation getOperation() { return SetOperation.of(getOperator()); }



    @Override
    public Object clone() {
        JoinNode2 c = new JoinNode2((InsertNode) getLeft().clone(), getOperator(), getRight() == null ? null : (InsertNode) getRight().clone());
        c.setOrderBy(new NodeList<OrderItem>(getOrderBy()));
        c.setLimit(getLimit());
        c.setOffset(getOffset());
        return c;
    }
}
