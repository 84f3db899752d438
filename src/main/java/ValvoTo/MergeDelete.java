package ValvoTo;

/**
 * WHEN MATCHED THEN DELETE.
 */
public class MergeDelete extends MergeClause {
    @Override
    public MergeType getType() { return MergeType.MERGE_DELETE; }
}
