package ValvoTo;

/** A SELECT that the driver builds itself (for replication and cache reads): one table and its columns. */
public interface SelectNode2 {
    void setTable(PropertyPath table);

    void setColumns(NodeList<ColumnNode> columns);
}
