/*
 * Carries a DROP COLUMN action: the base ColumnAction keeps the statement type and the columns,
 * and this class keeps the IF EXISTS flag.
 */
package ValvoTo;

/** DROP COLUMN [IF EXISTS] name. */
public class DropColumnAction extends ColumnAction {
    private final boolean ifExists;

    public DropColumnAction(NodeList columns, boolean ifExists) {
        super(StatementType.DROP_COLUMN, columns);
        this.ifExists = ifExists;
    }

    public boolean isIfExists() { return ifExists; }
}
