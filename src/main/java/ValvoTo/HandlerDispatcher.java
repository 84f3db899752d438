/*
 * Connects a fixed list of handlers to a shared ResultSink and to node trees. attachContext
 * registers every handler with the sink and gives it the context. applyToNodes then walks each
 * tree depth-first and, for every node whose child list is null, asks the sink for a handler and
 * installs it on that node's parent. The sink must exist before applyToNodes runs, so one of the
 * attach methods has to be called first.
 */
package ValvoTo;

import java.util.List;

public class HandlerDispatcher {
    private List<Handler> handlers;
    private ResultSink resultSink;

    public HandlerDispatcher(List<Handler> handlers) {
        this.handlers = handlers;
    }

    private void applyToNode(Node node) throws Exception {
        if (node.getChildren() != null) {
            for (LeafNode child : node.getChildren()) {
                applyToNode(child);
            }
        } else {
            Handler handler = this.resultSink.findHandler(node);
            if (handler != null && node.getParent() != null) {
                if (node instanceof LeafNode) {
                    node.getParent().setHandler((LeafNode) node, handler);
                }
            }
        }
    }

    public void attachContext(MetadataSource context) throws Exception {
        if (this.resultSink == null) {
            this.resultSink = new ResultSink();
        }
        for (Handler handler : this.handlers) {
            this.resultSink.register(handler);
            handler.setContext(context);
        }
    }

    /**
     * Creates the sink if needed but registers nothing with it, so findHandler only sees handlers
     * added through attachContext.
     */
    public void attachListener(Listener listener) throws Exception {
        if (this.resultSink == null) {
            this.resultSink = new ResultSink();
        }
        for (Handler handler : this.handlers) {
            handler.addListener(listener);
        }
    }

    public List<Handler> getHandlers() {
        return this.handlers;
    }

    public void applyToNodes(List<Node> nodes) throws Exception {
        for (int i = 0; i < nodes.size(); ++i) {
            applyToNode(nodes.get(i));
        }
    }
}
