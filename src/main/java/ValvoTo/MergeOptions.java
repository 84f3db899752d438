package ValvoTo;

/**
 * How rows are merged into a destination table: the column whose highest value marks how far a
 * table was read, the index that matches rows, a mode and option flags.
 */
public class MergeOptions implements Cloneable {
    public String markerColumn;
    public IndexInfo index;
    public int mode;
    public int flags;

    public boolean hasMode(int m) { return mode == m; }

    public boolean hasFlag(int flag) { return (flags & flag) != 0; }

    @Override
    public MergeOptions clone() {
        try {
            return (MergeOptions) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Operation bits asked for (1 alter the table's columns, 2 replace its rows). */
    public int operations;

    public boolean hasOption(int op) { return (operations & op) != 0; }
}
