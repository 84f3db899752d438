package ValvoTo;

/**
 * Figures of the last statement a connection ran, as @@ROWCOUNT reads them.
 */
public interface ResultStats {
    /** The rows the statement returned or changed, -1 when unknown. */
    int getRowCount();
}
