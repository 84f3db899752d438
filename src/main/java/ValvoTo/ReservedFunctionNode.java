package ValvoTo;

/** The engine's reserved pseudo function; the functions under it are evaluated by the server. */
public class ReservedFunctionNode extends ExprNode {
    public static final String NAME = "_@@@RESERVED@@@_";

    public ReservedFunctionNode(String name, Node parent) {
        super(null, name, parent, true);
    }
}
