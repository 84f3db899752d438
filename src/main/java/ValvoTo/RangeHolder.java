package ValvoTo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The column equalities (a.x = b.y) found by range analysis, which let a condition on one table's
 * column be applied to the equal column of another table.
 */
public class RangeHolder {
    private final Map<ColumnKey, ColumnNode> equal = new HashMap<ColumnKey, ColumnNode>();
    private final ColumnMapper mapper;

    public RangeHolder(List<PropertyPath> inputs, RangeAnalyzer analyzer, QueryOptions options) {
        for (PropertyPath t : inputs) {
            RangePlan p = analyzer.plan(t, 0, PropagationLevel.Optimized, options);
            if (p == null || p.getAlternatives().size() != 1) continue;
            for (RangeSpec s : p.getAlternatives().get(0))
                for (RangeCondition c : s.getConditions())
                    if (c.propagates()) {
                        equal.put(c.getOther(), s.getTarget().getColumn());
                        equal.put(s.getTarget(), c.getOther().getColumn());
                    }
        }
        this.mapper = new Mapper();
    }

    /** The column of the table that equals the given column, or null. */
    public ColumnNode map(ColumnNode column, PropertyPath table) {
        ColumnNode m = equal.get(new ColumnKey(column));
        return m != null && m.getTable() != null && ScanUtil.sameName(m.getTable().getAlias(), table.getAlias()) ? m : null;
    }

    public ColumnMapper getMapper() { return mapper; }

    /** The mapper that NativeResolver applies across tables. */
    class Mapper extends ColumnMapper {
        Mapper() {
            super(null);
        }

        public ColumnNode map(ColumnNode column, PropertyPath table) {
            return RangeHolder.this.map(column, table);
        }
    }
}
