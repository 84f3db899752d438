package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Combines the range plans of conditions and keeps the plan of each table. */
public class RangeAnalyzer {
    private final Map<PropertyPath, RangePlan> plans = new HashMap<PropertyPath, RangePlan>();

    /** AND: each alternative of one side joined with each of the other; a missing side leaves the other. */
    public static RangePlan combineAnd(RangePlan a, RangePlan b, PropagationLevel level, QueryOptions options) {
        if (a == null) return b;
        if (b == null) return a;
        RangePlan r = new RangePlan();
        for (List<RangeSpec> x : a.alternatives)
            for (List<RangeSpec> y : b.alternatives) {
                List<RangeSpec> both = new ArrayList<RangeSpec>(x);
                both.addAll(y);
                r.alternatives.add(both);
            }
        return r;
    }

    /** OR: the alternatives of both sides; an unbounded side makes the whole unbounded (null). */
    public static RangePlan combineOr(RangePlan a, RangePlan b, PropagationLevel level, QueryOptions options) {
        if (a == null || b == null) return null;
        RangePlan r = new RangePlan();
        r.alternatives.addAll(a.alternatives);
        r.alternatives.addAll(b.alternatives);
        return r;
    }

    /** Adds a condition's plan to the table's plan (ANDed). */
    public void store(PropertyPath table, RangePlan plan, QueryOptions options) {
        if (plan == null) return;
        plans.put(table, combineAnd(plans.get(table), plan, PropagationLevel.Optimized, options));
    }

    /** The table's plan, or null; pass is the reading pass of the table (plans apply from the first). */
    public RangePlan plan(PropertyPath table, int pass, PropagationLevel level, QueryOptions options) {
        return pass < 0 ? null : plans.get(table);
    }

    public Map<PropertyPath, RangePlan> getPlans() { return plans; }
}
