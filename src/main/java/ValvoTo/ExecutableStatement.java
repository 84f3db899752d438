package ValvoTo;

/**
 * A parsed statement handed to a data context to be prepared and run.
 */
public class ExecutableStatement extends Command {
    public ExecutableStatement(NameParser query, int kind) {
        super(query, kind);
    }

    /** Whether identifiers are converted to the source's naming rules; they are kept as written. */
    public boolean isNameConversionEnabled() { return false; }
}
