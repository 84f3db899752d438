package ValvoTo;

/** The root of a tree of nodes that belong to a table source (a FROM item) rather than a clause. */
public interface TableSourceRoot extends Node {
}
