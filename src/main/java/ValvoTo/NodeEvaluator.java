package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** Evaluates a batch of query nodes into one node whose value is the list of their values. */
public class NodeEvaluator {
    /** At most max values are taken (all when max <= 0). */
    public QueryNode evaluate(List<QueryNode> nodes, int max) throws Exception {
        final List<Object> out = new ArrayList<Object>();
        for (QueryNode n : nodes) {
            if (max > 0 && out.size() >= max) break;
            out.add(n.getValue());
        }
        return () -> out;
    }
}
