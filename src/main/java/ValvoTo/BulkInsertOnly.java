package ValvoTo;

/** Inserts every row; a row whose key exists fails the write. */
class BulkInsertOnly extends BaseBulkStatement {
    public BulkInsertOnly(ReplicatedAccess access, ExecutionContext context, int batchSize) {
        super(access, context, batchSize);
    }
}
