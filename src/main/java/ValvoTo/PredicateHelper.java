package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the comparisons of a WHERE clause.
 */
final class PredicateHelper {

    private PredicateHelper() {
    }

    /**
     * The column operands of the comparisons in a filter, walking its AND/OR tree; literals and
     * parameters (@name) are left out. Null when there is no filter.
     */
    static List<ColumnNode> collectColumns(AbstractRowProcessor filter) {
        if (filter == null) return null;
        List<ColumnNode> out = new ArrayList<ColumnNode>();
        collect(filter, out);
        return out;
    }

    private static void collect(AbstractRowProcessor p, List<ColumnNode> out) {
        if (p instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) p;
            if (b.getLeft() != null) collect(b.getLeft(), out);
            if (b.getRight() != null) collect(b.getRight(), out);
        } else if (p instanceof BinaryPredicate) {
            BinaryPredicate b = (BinaryPredicate) p;
            addColumn(b.getLeftExpression(), out);
            addColumn(b.getRightExpression(), out);
        }
    }

    private static void addColumn(Expression e, List<ColumnNode> out) {
        if (!(e instanceof ColumnNode)) return;
        ColumnNode c = (ColumnNode) e;
        if (c.isConstant() || c.hasExpression() || c.getName() == null || c.getName().startsWith("@")) return;
        out.add(c);
    }
}
