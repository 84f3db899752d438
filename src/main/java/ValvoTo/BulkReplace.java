package ValvoTo;

/**
 * Replaces rows: new keys are inserted; rows whose key exists are kept in getDuplicates so the
 * cache writer writes their values over the stored row in a second pass.
 */
class BulkReplace extends BaseBulkStatement {
    public BulkReplace(ReplicatedAccess access, ExecutionContext context, int batchSize) {
        super(access, context, batchSize);
        keepDuplicates = true;
    }
}
