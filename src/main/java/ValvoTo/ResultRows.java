package ValvoTo;

import java.util.Arrays;

/**
 * The rows of a reply, read for a statement (null when the reply is read on its own) on a
 * server connection, as a ResultCursor.
 */
public class ResultRows extends ResultSetImpl implements ResultCursor {
    public ResultRows(QueryStatement initiator, PhysicalConnection connection) {
        super((ConnectionContext) initiator, (ConnectionOptions) connection);
    }

    @Override
    public ColumnInfo[] getColumns() throws Exception {
        ColumnInfo3[] c = super.getColumns();
        return Arrays.copyOf(c, c.length, ColumnInfo[].class);
    }

    @Override
    public int getRowCount() {
        return super.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return super.getColumnCount();
    }
}
