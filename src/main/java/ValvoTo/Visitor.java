package ValvoTo;

/**
 * Callback interface for visiting nodes.
 */
public interface Visitor {

    /**
     * Visit the node specified
     */
    public void visit(ParseNode node) throws SqlException;
}
