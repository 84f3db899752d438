package ValvoTo;

/** A parenthesized list of values (the right side of IN). */
public class ListNode extends ExprNode {
    private boolean complete;

    public ListNode(Node parent) {
        super(null, "LIST", parent, true);
    }

    /** Marks the list built; no item is added afterwards. */
    @Override
    public void complete() throws Exception {
        complete = true;
        if (getChildren() != null) for (LeafNode c : getChildren()) c.complete();
    }

    @Override
    public void addChild(String name, LeafNode child) {
        if (complete) throw new IllegalStateException("The list is complete.");
        super.addChild(name, child);
    }
}
