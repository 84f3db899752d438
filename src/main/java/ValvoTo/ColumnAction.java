package ValvoTo;

/** An ALTER TABLE action on columns (ChangeFilter definitions): add, alter or drop. */
public class ColumnAction extends AlterAction {
    private final NodeList columns;

    protected ColumnAction(StatementType type, NodeList columns) {
        super(type);
        this.columns = columns == null ? new NodeList() : columns;
    }

    public NodeList getColumns() { return columns; }
}
