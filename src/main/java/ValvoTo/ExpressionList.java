package ValvoTo;

/** A parenthesized list of expressions used as one operand, e.g. the right side of IN. */
public class ExpressionList extends Expression {
    private final NodeList<Expression> items;

    public ExpressionList(NodeList<Expression> items) {
        this.items = items == null ? new NodeList<Expression>() : items;
    }

    public Expression[] getItems() { return items.toArray(new Expression[0]); }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        for (Expression e : items) e.accept(visitor);
    }

    @Override
    public Object clone() {
        NodeList<Expression> c = new NodeList<Expression>();
        for (Expression e : items) c.add((Expression) e.clone());
        return new ExpressionList(c);
    }
}
