package ValvoTo;

/**
 * The subquery of x IN (SELECT ...), on the right of the IN predicate.
 */
public class InSubquery extends SubqueryExpression {

    public InSubquery(InsertNode query) {
        super(query);
    }

    @Override
    public Object clone() {
        InSubquery s = new InSubquery(getQuery() == null ? null : (InsertNode) getQuery().clone());
        s.copyFrom(this);
        s.setQuery(getQuery() == null ? null : (InsertNode) getQuery().clone());
        return s;
    }
}
