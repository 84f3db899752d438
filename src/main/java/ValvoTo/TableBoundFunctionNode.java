package ValvoTo;

/** A server-side function whose arguments read one table; it is sent with that table's query. */
public class TableBoundFunctionNode extends ExprNode implements TableAccess, AtomicNode {
    private final PropertyPath table;

    public TableBoundFunctionNode(FunctionCall function, Node parent, PropertyPath table) {
        super(function, function.getName(), parent, true);
        this.table = table;
    }

    @Override
    public PropertyPath getTableRef() { return table; }

    @Override
    public boolean isPushable() { return true; }
}
