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
}
