package ValvoTo;

/**
 * The parameters bound to a statement, in order, with their directions (in, out, in-out, return).
 */
public class ParamList extends NodeList<NamedParam> {
    public ParamList() {
    }

    public ParamList(java.util.Collection<? extends NamedParam> params) {
        super(params);
    }
}
