package ValvoTo;

/** The one transfer used whatever the write mode: insert, and keep rows with existing keys for the update pass. */
class BulkTransferAction extends BaseBulkStatement {
    public BulkTransferAction(ReplicatedAccess access, ExecutionContext context, int batchSize) {
        super(access, context, batchSize);
        keepDuplicates = true;
    }
}
