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

    /** The table of table.*, null for a bare *. */
    @Override
    public TableRef getTable() {
        return TableRef.of(super.getTable());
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
