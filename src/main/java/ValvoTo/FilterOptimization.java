package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A WHERE fragment kept as column comparisons with constants (col op literal), so that two
 * fragments ANDed can be merged: duplicates drop out and contradicting equalities leave an empty
 * (never true) filter.
 */
public class FilterOptimization {
    private final List<String[]> terms = new ArrayList<String[]>();
    private boolean empty;

    /** A filter of one comparison; the literal is SQL text. */
    public FilterOptimization(String column, String operator, String literal) {
        terms.add(new String[] {column, operator, literal});
    }

    private FilterOptimization() {
    }

    public boolean canMerge(FilterOptimization other) {
        return other != null && !empty && !other.empty;
    }

    public FilterOptimization merge(FilterOptimization other, OptimizerRule rule, ExecutionPlan plan) {
        FilterOptimization r = new FilterOptimization();
        r.terms.addAll(terms);
        for (String[] t : other.terms) {
            boolean dup = false;
            for (String[] u : r.terms) {
                if (!u[0].equalsIgnoreCase(t[0])) continue;
                if (u[1].equals(t[1]) && u[2].equals(t[2])) dup = true;
                // col = a AND col = b with a != b never holds.
                else if (rule == OptimizerRule.ValuePropagation && "=".equals(u[1]) && "=".equals(t[1])) r.empty = true;
            }
            if (!dup) r.terms.add(t);
        }
        return r;
    }

    public boolean isEmpty() { return empty || terms.isEmpty(); }

    public String toSql() {
        StringBuilder sb = new StringBuilder();
        for (String[] t : terms) {
            if (sb.length() > 0) sb.append(" AND ");
            sb.append('(').append(t[0]).append(' ').append(t[1]).append(' ').append(t[2]).append(')');
        }
        return sb.toString();
    }
}
