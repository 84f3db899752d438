package ValvoTo;

/**
 * A node that a Visitor walks: it hands itself, then its children, to the visitor.
 */
public interface ParseNode {
    void accept(Visitor visitor) throws SqlException;
}
