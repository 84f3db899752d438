package ValvoTo;

/**
 * A query statement as the rewriters and the planner see it: its select list, sources and
 * clauses. The statement nodes (InsertNode and its subclasses) provide these.
 */
public interface Plan extends Visitable, Copyable {

    NodeList<ColumnNode> getColumns();

    PropertyPath getParent();

    AbstractRowProcessor getFilter();

    NodeList<Expression> getGroupBy();

    NodeList<OrderItem> getOrderBy();

    boolean isDistinct();

    Expression getLimit();

    Expression getOffset();

    /** The source with the alias or name; the main table for null. */
    PropertyPath findByName(String aliasOrName);

    default PropertyPath getMainTable() {
        return getParent();
    }

    default PropertyPath findTable(String aliasOrName) {
        return findByName(aliasOrName);
    }

    /** The statement's parameters, null when it has none listed. */
    default NodeList<ParameterEntry> getParameters() {
        return null;
    }

    /** Options of the statement as bits; none by default. */
    default int getFlags() {
        return 0;
    }
}
