package ValvoTo;

/**
 * A node that lets a QueryVisitor walk it. Nodes can be ranked by a Ranker.
 */
public interface Visitable extends Rankable {
    void accept(QueryVisitor visitor) throws Exception;
}
