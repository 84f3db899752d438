package ValvoTo;

/**
 * A wildcard of a select list: * or table.*.
 */
public class ColumnRef2 extends ColumnRef {

    public ColumnRef2(PropertyPath table) {
        super(table, "*");
    }

    public ColumnRef2() {
        this(null);
    }

    @Override
    public boolean isWildcard() {
        return true;
    }

    @Override
    public Object clone() {
        ColumnRef2 c = new ColumnRef2(getTable());
        c.copyFrom(this);
        return c;
    }
}
