/*
 * An ExpressionList that holds the values of an IN predicate and whose clone is again an InList.
 */
package ValvoTo;

/** The value list of an IN predicate. */
public class InList extends ExpressionList {
    public InList(NodeList<Expression> items) {
        super(items);
    }

    @Override
    public Object clone() {
        ExpressionList c = (ExpressionList) super.clone();
        // Wraps the cloned items in a new NodeList, since super.clone() is only relied on to give
        // an ExpressionList.
        NodeList<Expression> l = new NodeList<Expression>(java.util.Arrays.asList(c.getItems()));
        return new InList(l);
    }
}
