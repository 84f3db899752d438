package ValvoTo;

/** A named source of a query (a table, nested query or join) as the planner walks it. */
public interface VisitableNode {
    String getName();

    String getAlias();

    PropertyPath getRoot();
}
