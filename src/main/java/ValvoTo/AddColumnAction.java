/*
 * Holds one ADD column action of an ALTER TABLE: the column list, tagged with
 * StatementType.ADD_COLUMN for its kind, and whether IF NOT EXISTS and FIRST were written.
 */
package ValvoTo;

/** ADD [COLUMN] [IF NOT EXISTS] definition [FIRST]. */
public class AddColumnAction extends ColumnAction {
    private final boolean ifNotExists;
    private final boolean first;

    public AddColumnAction(NodeList columns, boolean ifNotExists, boolean first) {
        super(StatementType.ADD_COLUMN, columns);
        this.ifNotExists = ifNotExists;
        this.first = first;
    }

    public boolean isIfNotExists() { return ifNotExists; }

    public boolean isFirst() { return first; }
}
