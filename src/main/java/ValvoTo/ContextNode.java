package ValvoTo;

/** A result-building node that is given the query context and sets it up before its children run. */
public interface ContextNode<D> extends QueryNode<D> {
    void setContext(QueryContext context) throws Exception;

    void prepareContext(QueryContext context) throws Exception;
}
