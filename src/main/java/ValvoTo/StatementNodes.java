/*
 * Static helpers for statement nodes: element-by-element deep copies of column and expression
 * lists, and joining two conditions with AND.
 */
package ValvoTo;

/**
 * Copy and combine helpers shared by the statement nodes.
 */
final class StatementNodes {

    private StatementNodes() {
    }

    static NodeList<ColumnNode> copyColumns(NodeList<ColumnNode> list) {
        if (list == null) return null;
        NodeList<ColumnNode> out = new NodeList<ColumnNode>(list.size());
        // Null elements stay null in place, so the copy keeps the size and positions of the
        // original; a null list gives null.
        for (ColumnNode c : list) out.add(c == null ? null : (ColumnNode) c.clone());
        return out;
    }

    static NodeList<Expression> copyExpressions(NodeList<Expression> list) {
        if (list == null) return null;
        NodeList<Expression> out = new NodeList<Expression>(list.size());
        for (Expression e : list) out.add(e == null ? null : (Expression) e.clone());
        return out;
    }

    /** a AND b; either may be null. */
    static AbstractRowProcessor and(AbstractRowProcessor a, AbstractRowProcessor b) {
        // With one side null the other comes back unchanged, so and(null, null) is null and a
        // single condition is never wrapped in an AND node.
        return a == null ? b : b == null ? a : new BinaryExpression(a, LogicOperator.And, b);
    }
}
