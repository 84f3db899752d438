package ValvoTo;

/**
 * A parsed statement handed to a data context to be prepared and run.
 */
public class ExecutableStatement extends Command {
    public ExecutableStatement(NameParser query, int kind) {
        super(query, kind);
    }

    /** A statement for a command: its text and parsed statement. */
    public ExecutableStatement(BatchQuery query, int kind) {
        super(query, kind);
    }

    /** Whether identifiers are converted to the source's naming rules; they are kept as written. */
    public static boolean isNameConversionEnabled() { return false; }

    /** A statement for a batch query run under the given text, with parameter values and settings. */
    public ExecutableStatement(BatchQuery query, String sql, ItemList parameters, NodeList<ParameterEntry> settings) {
        super(new NameParser(sql == null ? query.getSql() : sql, query.getNode(), StatementType.UNKNOWN), 1, parameters, settings);
    }
}
