/*
 * Holds the old and new column references of a RENAME COLUMN action and writes the action back as
 * SQL text.
 */
package ValvoTo;

/** The RENAME COLUMN action of an ALTER TABLE. */
public class ColumnRename {
    private final ColumnRef from;
    private final ColumnRef to;

    public ColumnRename(ColumnRef from, ColumnRef to) {
        this.from = from;
        this.to = to;
    }

    public ColumnRef getFrom() { return from; }

    @Override
    public String toString() {
        // Only the two column names are written, each through SqlFormatter.quoteName.
        return "RENAME COLUMN " + SqlFormatter.quoteName(from.getName()) + " TO " + SqlFormatter.quoteName(to.getName());
    }
}
