package ValvoTo;

/** A node of a result-building tree, for a data source type; its value is what it evaluates to. */
public interface QueryNode<D> {
    Object getValue() throws Exception;
}
