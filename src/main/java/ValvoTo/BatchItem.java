package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * One statement of a batch with the parameter sets it runs with, and after the run the update
 * count (-3 when the set failed) and the error of each set.
 */
public abstract class BatchItem {
    private final ConnectionContext statement;
    private final NameParser plan;
    private final List<ItemList> parameters = new ArrayList<ItemList>();
    private int[] counts = new int[0];
    private Exception[] errors = new Exception[0];

    protected BatchItem(ConnectionContext statement, NameParser plan) {
        this.statement = statement;
        this.plan = plan;
    }

    public ConnectionContext getStatement() { return statement; }

    public NameParser getPlan() { return plan; }

    /** Adds one parameter set; null for a statement without parameters. */
    public void addParameters(ItemList params) {
        parameters.add(params);
        counts = new int[parameters.size()];
        errors = new Exception[parameters.size()];
    }

    public ItemList getParameters(int index) { return parameters.get(index); }

    public int getCount() { return parameters.size(); }

    void setResult(int index, int count, Exception error) {
        counts[index] = count;
        errors[index] = error;
    }

    public int getUpdateCount(int index) { return counts[index]; }

    public Exception getError(int index) { return errors[index]; }

    /** Whether all parameter sets are sent before the replies are read. */
    public abstract boolean isPipelined();
}
