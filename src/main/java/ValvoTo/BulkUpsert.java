package ValvoTo;

/**
 * Inserts the rows; rows whose key exists are kept in getDuplicates, and the cache writer
 * updates them in a second pass.
 */
class BulkUpsert extends BaseBulkStatement {
    public BulkUpsert(ReplicatedAccess access, ExecutionContext context, int batchSize) {
        super(access, context, batchSize);
        keepDuplicates = true;
    }
}
