package ValvoTo;

/** A table path resolved for one pass of a plan: the path, its alias and the columns it gives. */
public class ResolvedPath {
    private final PropertyPath path;
    private final String alias;
    private final ColumnInfo3[] columns;

    public ResolvedPath(PropertyPath path, String alias, ColumnInfo3[] columns) {
        this.path = path;
        this.alias = alias;
        this.columns = columns;
    }

    public PropertyPath getPath() { return path; }

    public String getAlias() { return alias; }

    public ColumnInfo3[] getColumns() { return columns; }
}
