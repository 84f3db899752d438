package ValvoTo;

/**
 * What a function call of a query resolves to: the call, its name, and whether it is an aggregate
 * (which makes the query a grouped one) or runs in the engine rather than on the server.
 */
public class FunctionResult {

    private final FunctionCall call;
    private final boolean aggregate;
    private final boolean local;

    public FunctionResult(FunctionCall call, boolean aggregate, boolean local) {
        this.call = call;
        this.aggregate = aggregate;
        this.local = local;
    }

    public FunctionCall getCall() {
        return call;
    }

    public String getName() {
        return call.getName();
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public boolean isLocal() {
        return local;
    }
}
