package ValvoTo;

/** A column of a planned source as the planner binds it: its metadata and its table. */
public class ColumnDescriptor extends BaseColumnNode implements TableBoundColumn {
    private final ColumnInfo3 info;

    public ColumnDescriptor(ColumnInfo3 info, PropertyPath table) {
        super(info.getColumnName(), info.getLabel(), null);
        this.info = info;
        setTable(table);
    }

    public ColumnInfo3 getInfo() { return info; }

    public int getSqlType() { return info.getDataType(); }

    @Override
    protected BaseColumnNode copyExpr() {
        return new ColumnDescriptor(info, getTable());
    }
}
