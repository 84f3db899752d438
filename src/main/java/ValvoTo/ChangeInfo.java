package ValvoTo;

/**
 * Outcome of a bulk transfer: the rows written and the error that stopped it, if any.
 */
public class ChangeInfo {
    public int affectedRows;
    public Exception error;

    public ChangeInfo() {
    }

    public ChangeInfo(int affectedRows, Exception error) {
        this.affectedRows = affectedRows;
        this.error = error;
    }
}
