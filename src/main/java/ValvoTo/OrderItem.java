/*
 * Holds one ORDER BY entry: the sort expression, a descending flag, and optional null ordering and
 * collation text. Only the expression can change after construction. clone copies the expression
 * as well and reuses the rest, and both toString and getColumn go through SqlFormatter.
 */
package ValvoTo;

/**
 * One ORDER BY item: an expression, its direction, NULLS FIRST/LAST and an optional collation.
 */
public class OrderItem implements Copyable {
    private Expression expression;
    /**
     * true means DESC; getSortOrder, isDescending and getDirection all read this field.
     */
    private final boolean descending;
    /**
     * Null leaves the null order unset; getNullOrder and getNullOrdering both return this field.
     */
    private final String nullOrder;
    private final String collation;

    public OrderItem(Expression expression, boolean descending, String nullOrder, String collation) {
        this.expression = expression;
        this.descending = descending;
        this.nullOrder = nullOrder;
        this.collation = collation;
    }

    public OrderItem(Expression expression, boolean descending) { this(expression, descending, null, null); }

    public OrderItem(SqlExpr expression, boolean descending, String nullOrder, String collation) {
        // The SqlExpr argument is cast to Expression, so it must also be an Expression or a
        // ClassCastException is thrown.
        this((Expression) expression, descending, nullOrder, collation);
    }

    public Expression getExpression() { return expression; }
    public void setExpression(Expression expression) { this.expression = expression; }
    public boolean getSortOrder() { return descending; }
    public boolean isDescending() { return descending; }
    public String getDirection() { return descending ? "DESC" : "ASC"; }
    public String getNullOrder() { return nullOrder; }
    public String getNullOrdering() { return nullOrder; }
    public String getCollation() { return collation; }

    @Override
    public Object clone() {
        // A null expression stays null instead of being cloned.
        return new OrderItem(expression == null ? null : (Expression) expression.clone(), descending, nullOrder, collation);
    }

    @Override
    public String toString() { return SqlFormatter.format(this); }

    /** The name of the sorted column, or the SQL text of a sorted expression. */
    public String getColumn() {
        // A column with a name gives that name; an unnamed column or any other expression falls
        // back to its formatted SQL.
        return expression instanceof ColumnNode && ((ColumnNode) expression).getName() != null
                ? ((ColumnNode) expression).getName() : SqlFormatter.format(expression);
    }
}
