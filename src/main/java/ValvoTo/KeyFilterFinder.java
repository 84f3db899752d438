package ValvoTo;

import java.util.Hashtable;
import java.util.List;

/**
 * Finds the key columns of a table in the WHERE clause of a statement.
 */
final class KeyFilterFinder {

    private final CacheEntry columns;
    private final boolean allKeys;

    /**
     * @param tableColumns the columns of the statement's tables, keyed by lower-case table name
     * @param table        the table whose keys are looked for
     * @param allKeys      true: every key column must be compared; false: one is enough
     */
    KeyFilterFinder(Hashtable<String, CacheEntry> tableColumns, PropertyPath table, boolean allKeys) {
        this.columns = tableColumns == null || table == null || table.getName() == null ? null
                : tableColumns.get(DriverUtils.normalize(table.getName()));
        this.allKeys = allKeys;
    }

    /** Whether the statement's WHERE clause compares the table's keys. */
    boolean hasKeys(NameParser statement) {
        SqlNode root = statement == null ? null : statement.getRootNode();
        List<ColumnNode> used = root == null ? null : PredicateHelper.collectColumns(root.getFilter());
        if (columns == null || used == null || used.isEmpty()) return false;
        int keys = 0, found = 0;
        for (int i = 0; i < columns.getColumnCount(); i++) {
            if (!columns.isKey(i)) continue;
            keys++;
            if (isUsed(columns.getColumnName(i), used)) found++;
        }
        return keys > 0 && (allKeys ? found == keys : found > 0);
    }

    /**
     * The comparisons of an AND-only filter that use key columns alone, joined with AND; null when
     * there are none. A filter with another logical operator cannot be narrowed and is refused.
     */
    AbstractRowProcessor keyFilter(AbstractRowProcessor filter) throws SqlException {
        if (filter instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) filter;
            if (b.getLogicOperator() != LogicOperator.And) {
                throw new SqlException("KeyFilterFinder", "Only key columns joined with AND may be used in the WHERE clause.");
            }
            return StatementNodes.and(keyFilter(b.getLeft()), keyFilter(b.getRight()));
        }
        List<ColumnNode> used = PredicateHelper.collectColumns(filter);
        if (columns == null || used == null || used.isEmpty()) return null;
        for (ColumnNode c : used) {
            int i = columns.indexOf(c.getName(), null);
            if (i < 0 || !columns.isKey(i)) return null;
        }
        return filter;
    }

    private static boolean isUsed(String name, List<ColumnNode> used) {
        for (ColumnNode c : used) if (name != null && name.equalsIgnoreCase(c.getName())) return true;
        return false;
    }
}
