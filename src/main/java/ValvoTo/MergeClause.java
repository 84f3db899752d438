package ValvoTo;

/**
 * A WHEN [NOT] MATCHED THEN clause of MERGE.
 */
public abstract class MergeClause {
    public abstract MergeType getType();
}
