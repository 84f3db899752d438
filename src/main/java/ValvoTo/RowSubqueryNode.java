/*
 * Keeps a subquery expression node together with the number of columns its row has; the count is
 * passed in and only stored.
 */
package ValvoTo;

/** A subquery compared as a row of several values. */
public class RowSubqueryNode extends SubqueryExprNode {
    private final int columnCount;

    public RowSubqueryNode(SubqueryExpression subquery, String alias, Node parent, boolean inWhere, Session session,
                           SessionContext2 scope, int columnCount) {
        super(subquery, alias, parent, inWhere, session, scope);
        this.columnCount = columnCount;
    }

    public int getColumnCount() { return columnCount; }
}
