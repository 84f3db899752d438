package ValvoTo;

/** How a row source reads its table: the query the planner sends for it and that query's parameter values. */
public class ScanDefinition {
    private final Plan query;
    private final ItemList parameters;

    public ScanDefinition(Plan query, ItemList parameters) {
        this.query = query;
        this.parameters = parameters;
    }

    public Plan getQuery() { return query; }

    public ItemList getParameters() { return parameters; }
}
