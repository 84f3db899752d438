package ValvoTo;

/**
 * A parameter bound to a statement of the driver's own SQL (the items of an ItemList).
 */
public class ParamInfo extends NamedParam {

    public ParamInfo(String name, Object value) {
        super(name, value);
    }

    public ParamInfo(String name, int type, Object value) {
        super(name, type, value);
    }

    @Override
    public Object clone() {
        ParamInfo p = new ParamInfo(name, type, value);
        p.direction = direction;
        return p;
    }
}
