package ValvoTo;

/** ALTER COLUMN name type. */
public class AlterColumnAction extends ColumnAction {
    public AlterColumnAction(NodeList columns) {
        super(StatementType.ALTER_COLUMN, columns);
    }
}
