/*
 * Represents the "*" select item, bare or qualified by a table path, as a column that always
 * reports itself a wildcard and never aliased.
 */
package ValvoTo;

/**
 * The * of a select list, optionally qualified: t.*.
 */
public class StarColumnRef extends ColumnNode {

    public StarColumnRef() { this(null); }

    public StarColumnRef(PropertyPath table) {
        super("*", "*");
        this.table = table;
    }

    @Override
    public boolean isWildcard() { return true; }

    @Override
    public boolean isAliased() { return false; }

    @Override
    public Object clone() {
        StarColumnRef c = new StarColumnRef(table);
        c.copyFrom(this);
        return c;
    }
}
