package ValvoTo;

/** A node that supplies one value from outside its query (an outer column seen by a subquery). */
public interface ScalarSource extends LeafNode {
    ColumnNode getColumn();
}
