package ValvoTo;

/**
 * A statement handed to a data context: the parsed query and the kind of run asked for.
 */
public class Command {
    private NameParser query;
    private final int kind;

    public Command(NameParser query, int kind) {
        this.query = query;
        this.kind = kind;
    }

    /** A command for a parsed batch query: its text and statement. */
    public Command(BatchQuery query, int kind) {
        this(new NameParser(query.getSql(), query.getNode(), StatementType.UNKNOWN), kind);
    }

    public NameParser getQuery() { return query; }

    public void setQuery(NameParser query) { this.query = query; }

    public int getKind() { return kind; }

    public int getCommandType() { return kind; }

    public NameParser getStatement() { return query; }

    /** The parsed query. */
    public NameParser parse() { return query; }

    private ItemList parameters;
    private NodeList<ParameterEntry> settings;

    /** A command with its parameter values and the statement's settings (either may be null). */
    public Command(NameParser query, int kind, ItemList parameters, NodeList<ParameterEntry> settings) {
        this(query, kind);
        this.parameters = parameters;
        this.settings = settings;
    }

    public ItemList getParameters() { return parameters; }

    public NodeList<ParameterEntry> getSettings() { return settings; }
}
