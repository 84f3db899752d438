package ValvoTo;

/**
 * A batch statement that sends all its parameter sets at once, then reads the replies in order.
 */
public class PipelinedQuery extends BatchItem {
    public PipelinedQuery(ConnectionContext statement, NameParser plan) {
        super(statement, plan);
    }

    @Override
    public boolean isPipelined() { return true; }
}
