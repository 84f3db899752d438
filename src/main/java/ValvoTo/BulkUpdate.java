/*
 * Turns the bulk row writer into an updater: buildInsertSql builds an UPDATE instead of an INSERT
 * and records the order in which row values must be bound. bufferRow rearranges each row into that
 * order before the base class buffers it, so buildInsertSql must run before the first row.
 */
package ValvoTo;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/** Updates the stored rows: UPDATE table SET other columns WHERE the primary key columns match. */
class BulkUpdate extends BaseBulkStatement {
    /** For each parameter of the UPDATE, the position of its value among the row's mapped values. */
    private int[] order;

    public BulkUpdate(ReplicatedAccess access, ExecutionContext context, int batchSize) {
        super(access, context, batchSize);
    }

    @Override
    protected String buildInsertSql(PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        List<int[]> mapped = mapped(columns, columnIndexes);
        StringBuilder set = new StringBuilder(), where = new StringBuilder();
        List<Integer> setOrder = new ArrayList<Integer>(), keyOrder = new ArrayList<Integer>();
        for (int v = 0; v < mapped.size(); v++) {
            ColumnInfo3 c = columns[mapped.get(v)[1]];
            String name = executor.quoteIdentifier(c.getColumnName());
            // Primary key columns go to the WHERE clause, all others to SET.
            if (c.isPrimaryKey()) {
                where.append(where.length() > 0 ? " AND " : "").append(name).append(" = ?");
                keyOrder.add(v);
            } else {
                set.append(set.length() > 0 ? ", " : "").append(name).append(" = ?");
                setOrder.add(v);
            }
        }
        // Without a key the rows cannot be matched; without non-key columns there is nothing to
        // set.
        if (where.length() == 0) throw new SqlException("SQL", "Unable to update the rows of " + table.getBareName() + ": it has no primary key.");
        if (set.length() == 0) throw new SqlException("SQL", "Unable to update the rows of " + table.getBareName() + ": only key columns are mapped.");
        // SET placeholders come before WHERE placeholders in the SQL, so their value positions are
        // listed first.
        setOrder.addAll(keyOrder);
        order = new int[setOrder.size()];
        for (int i = 0; i < order.length; i++) order[i] = setOrder.get(i);
        return "UPDATE " + executor.quoteTable(table) + " SET " + set + " WHERE " + where;
    }

    @Override
    protected void bufferRow(PreparedStatement statement, Object[] values) throws Exception {
        // With mapped values (id, name, age) and id the key, order is {1, 2, 0} and the bound row
        // becomes (name, age, id).
        Object[] ordered = new Object[order.length];
        for (int i = 0; i < order.length; i++) ordered[i] = values[order[i]];
        super.bufferRow(statement, ordered);
    }
}
