package ValvoTo;

/**
 * WHEN NOT MATCHED THEN INSERT (...) VALUES (...): each column carries its value.
 */
public class MergeInsert extends MergeClause {
    private final NodeList<ColumnNode> values;

    public MergeInsert(NodeList<ColumnNode> values) { this.values = values; }

    public NodeList<ColumnNode> getValues() { return values; }

    @Override
    public MergeType getType() { return MergeType.MERGE_INSERT; }
}
