package ValvoTo;

/**
 * Kind of a WHEN clause of MERGE.
 */
public enum MergeType {
    MERGE_UPDATE, MERGE_INSERT, MERGE_DELETE
}
