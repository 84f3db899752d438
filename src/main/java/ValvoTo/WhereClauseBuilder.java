package ValvoTo;

import java.util.List;

/** The NativeResolver under the short names that QueryPlanner calls. */
public class WhereClauseBuilder extends NativeResolver {
    public WhereClauseBuilder(int limit, int offset, PlanContext options) throws Exception {
        super(limit, offset, options);
    }

    /** Analyzes the roots against the tables; the options may be null. */
    public void combinePlans(List<Node> roots, List<PropertyPath> tables, QueryOptions options) throws Exception {
        analyze(roots, tables, options);
    }

    public ItemList getColumnPlan(PropertyPath table) { return getParams(table); }


}
