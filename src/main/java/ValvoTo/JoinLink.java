package ValvoTo;

/**
 * A CROSS APPLY (or OUTER APPLY) of a table function on a table source: the call, its alias, the
 * columns it returns (ChangeFilter definitions) and the next link of the chain.
 */
public class JoinLink {

    private final FunctionCall function;
    private final String alias;
    private final NodeList<Object> columns;
    private final JoinLink next;

    public JoinLink(FunctionCall function, String alias, NodeList<?> columns, JoinLink next) {
        this.function = function;
        this.alias = alias;
        this.columns = columns == null ? new NodeList<Object>() : new NodeList<Object>(columns);
        this.next = next;
    }

    public FunctionCall getFunction() {
        return function;
    }

    public String getAlias() {
        return alias;
    }

    public NodeList<Object> getColumns() {
        return columns;
    }

    public JoinLink getNext() {
        return next;
    }

    /** The alias of the applied function, its name when it has none. */
    public String getName() {
        return alias != null ? alias : function == null ? null : function.getName();
    }

    /** The applied function as a table source under its name. */
    public TableRef getTable() {
        return new TableRef(null, null, getName(), getName(), null, null, null, function);
    }
}
