package ValvoTo;

/** One command of a batch that a connection prepares and runs. */
public class BatchElement extends ExecutableStatement {
    public BatchElement(BatchQuery query, int kind) {
        super(query, kind);
    }
}
