package ValvoTo;

/**
 * The connection as the driver's own engine sees it while it runs a statement: its properties
 * (ConnectionProperties4) and the figures of the last statement it ran, which @@ROWCOUNT reads.
 */
public interface Database extends ConnectionProperties4 {
    /** The figures of the last statement, or null before the first. */
    ResultStats getLastResult();
}
