package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE fragments of a condition for one table: alternatives (one clause each), exact when the
 * fragments give exactly the rows of the condition, complete when nothing of it is left to the engine.
 */
public class ConditionPlan {
    private final List<WhereClause> clauses = new ArrayList<WhereClause>();
    private boolean exact;
    private boolean complete;

    public ConditionPlan(WhereClause clause, boolean exact, boolean complete) {
        clauses.add(clause);
        this.exact = exact;
        this.complete = complete;
    }

    private ConditionPlan(List<WhereClause> clauses, boolean exact, boolean complete) {
        this.clauses.addAll(clauses);
        this.exact = exact;
        this.complete = complete;
    }

    public List<WhereClause> getClauses() { return clauses; }

    public boolean isExact() { return exact; }

    public boolean isComplete() { return complete; }

    /** True when some alternative can never hold (a FALSE clause). */
    public boolean isConflict() {
        for (WhereClause c : clauses) if (c.isFalse()) return true;
        return false;
    }

    /** Drops alternatives that are known false, keeping one when all are. */
    public void normalize() {
        if (clauses.size() < 2) return;
        List<WhereClause> keep = new ArrayList<WhereClause>();
        for (WhereClause c : clauses) if (!c.isFalse()) keep.add(c);
        if (!keep.isEmpty()) {
            clauses.clear();
            clauses.addAll(keep);
        }
    }

    public ConditionPlan and(ConditionPlan other, SessionContext2 context) throws Exception {
        List<WhereClause> out = new ArrayList<WhereClause>();
        for (WhereClause a : clauses) for (WhereClause b : other.clauses) out.add(a.and(b, context));
        return new ConditionPlan(out, exact && other.exact, complete && other.complete);
    }

    /** OR of single-clause plans is one clause; otherwise the alternatives add up. */
    public ConditionPlan or(ConditionPlan other) {
        if (clauses.size() == 1 && other.clauses.size() == 1) {
            WhereClause c = clauses.get(0).or(other.clauses.get(0), true);
            return new ConditionPlan(c, exact && other.exact, complete && other.complete);
        }
        List<WhereClause> out = new ArrayList<WhereClause>(clauses);
        out.addAll(other.clauses);
        return new ConditionPlan(out, exact && other.exact, complete && other.complete);
    }

    /** NOT of a single clause; a plan of several alternatives cannot be negated exactly. */
    public ConditionPlan negate(SessionContext2 context) {
        if (clauses.size() != 1) return null;
        return new ConditionPlan(clauses.get(0).not(), exact, complete);
    }
}
