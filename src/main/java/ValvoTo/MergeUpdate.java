package ValvoTo;

/**
 * WHEN MATCHED THEN UPDATE SET ...: each assignment is a column that carries its value.
 */
public class MergeUpdate extends MergeClause {
    private final NodeList<ColumnNode> assignments;

    public MergeUpdate(NodeList<ColumnNode> assignments) { this.assignments = assignments; }

    public NodeList<ColumnNode> getAssignments() { return assignments; }

    @Override
    public MergeType getType() { return MergeType.MERGE_UPDATE; }
}
