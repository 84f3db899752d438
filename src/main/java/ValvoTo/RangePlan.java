package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** The range plan of a condition for one target table. */
public class RangePlan extends AxisPlan {
    public RangePlan() {
    }

    public RangePlan(ColumnKey target, RangeSpec spec) {
        List<RangeSpec> one = new ArrayList<RangeSpec>();
        one.add(spec);
        alternatives.add(one);
    }

    /** The column equalities usable for value propagation in every alternative. */
    public List<RangeCondition> getPropagations(ColumnKey[] targets) {
        List<RangeCondition> out = new ArrayList<RangeCondition>();
        if (alternatives.size() != 1) return out;
        for (RangeSpec s : alternatives.get(0)) for (RangeCondition c : s.getConditions()) if (c.propagates()) out.add(c);
        return out;
    }
}
