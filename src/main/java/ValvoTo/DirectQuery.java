package ValvoTo;

/**
 * A batch statement that sends each parameter set and reads its reply before the next.
 */
public class DirectQuery extends BatchItem {
    public DirectQuery(ConnectionContext statement, NameParser plan) {
        super(statement, plan);
    }

    @Override
    public boolean isPipelined() { return false; }
}
