package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes the value of an outer query's column into a subquery: bound to the subquery's column
 * node, it takes the outer value for each outer row and tells its listeners.
 */
public class Handler implements ScalarSource {
    private final Node.State state = new Node.State(null, false);
    private final BaseColumnNode column;
    private final List<Listener> listeners = new ArrayList<Listener>();
    private Object context;
    private Node target;
    private Object value;

    public Handler(BaseColumnNode column) {
        this.column = column;
        state.text = column.getName();
    }

    @Override
    public Node.State state() { return state; }

    @Override
    public BaseColumnNode getColumn() { return column; }

    /** Binds the handler to the node that consumes the value; null detaches it. */
    public void attach(Node node) { this.target = node; }

    public Node getTarget() { return target; }

    /** The plan (a MetadataSource) the handler serves. */
    public void setContext(Object context) { this.context = context; }

    public Object getContext() { return context; }

    public void addListener(Listener listener) { listeners.add(listener); }

    /** Takes the outer row's value and passes it to the listeners. */
    public void setValue(Object value) {
        this.value = value;
        for (Listener l : listeners) l.valueBound(column, value);
    }

    public Object getValue() { return value; }

    @Override
    public boolean isConstant() { return true; }
}
