package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** The handlers of a statement, found by the column (table alias and name) that a leaf node reads. */
public class ResultSink {
    private final List<Handler> handlers = new ArrayList<Handler>();

    public void register(Handler handler) { handlers.add(handler); }

    /** The handler of the leaf's column, or null when the leaf is no column or none matches. */
    public Handler findHandler(Node node) {
        if (!(node instanceof ColumnNode)) return null;
        ColumnNode c = (ColumnNode) node;
        for (Handler h : handlers) {
            ColumnNode hc = h.getColumn();
            if (!TextUtils.textEquals(hc.getName(), c.getName())) continue;
            String a = hc.getTable() == null ? null : hc.getTable().getAlias();
            String b = c.getTable() == null ? null : c.getTable().getAlias();
            if (a == null || b == null || a.equalsIgnoreCase(b)) return h;
        }
        return null;
    }
}
