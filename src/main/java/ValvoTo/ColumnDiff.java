package ValvoTo;

/** How an incoming column differs from the cached one: 1 larger size, 2 wider type, 4 renamed. */
public class ColumnDiff {
    public final ColumnInfo3 incoming;
    public final ColumnInfo3 current;
    public final int flags;

    public ColumnDiff(ColumnInfo3 incoming, ColumnInfo3 current, int flags) {
        this.incoming = incoming;
        this.current = current;
        this.flags = flags;
    }

    public boolean hasFlag(int flag) { return (flags & flag) != 0; }
}
