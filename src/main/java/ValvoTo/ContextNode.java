package ValvoTo;

/** A result-building node that sets up the query context before its children run. */
public interface ContextNode<D> extends QueryNode<D> {
    void prepareContext(QueryContext context) throws Exception;
}
