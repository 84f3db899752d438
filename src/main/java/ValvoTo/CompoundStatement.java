package ValvoTo;

/**
 * Two queries combined by one set operator (UNION, UNION ALL, INTERSECT, EXCEPT): the left query,
 * which may itself be compound, and the right one.
 */
public class CompoundStatement extends UnionStatement {

    private final int flags;

    public CompoundStatement(Plan left, int flags) {
        this((InsertNode) left, flags);
    }

    public CompoundStatement(InsertNode left, int flags) {
        super();
        this.flags = flags;
        addQuery(null, left);
    }

    /** Builds left op right; op such as "UNION ALL". */
    public CompoundStatement(Plan left, String operator, Plan right) {
        this(left, 0);
        setOperator(operator);
        setRight(right);
    }

    public InsertNode getLeft() {
        return getQueries().get(0);
    }

    public InsertNode getRight() {
        return getQueries().size() > 1 ? getQueries().get(1) : null;
    }

    public void setRight(Plan right) {
        setRight((InsertNode) right);
    }

    public void setRight(InsertNode right) {
        if (getQueries().size() > 1) getQueries().set(1, right);
        else addQuery(getOperator() == null ? "UNION" : getOperator(), right);
    }

    public String getOperator() {
        return getOperators().isEmpty() ? pendingOperator : getOperators().get(0);
    }

    private String pendingOperator;

    public void setOperator(String operator) {
        if (getOperators().isEmpty()) pendingOperator = operator;
        else getOperators().set(0, operator);
    }

    /** The leftmost query, below any nesting of compound statements. */
    public InsertNode getFirstStatement() {
        InsertNode q = getLeft();
        while (q instanceof CompoundStatement) q = ((CompoundStatement) q).getLeft();
        return q;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public Object clone() {
        CompoundStatement c = new CompoundStatement((InsertNode) getLeft().clone(), flags);
        c.setOperator(getOperator());
        if (getRight() != null) c.setRight((InsertNode) getRight().clone());
        c.setOrderBy(new NodeList<OrderItem>(getOrderBy()));
        c.setLimit(getLimit());
        c.setOffset(getOffset());
        return c;
    }
}
