package ValvoTo;

/** A table set aside before a cache write, so a failed write can put it back. */
public interface TableBackup {
    /** Sets the table aside. */
    void backupTable(PropertyPath table) throws Exception;

    /** Puts the table set aside back in place of the live one. */
    void restore(PropertyPath table) throws Exception;

    /** The write succeeded: the copy set aside is no longer needed. */
    void close(PropertyPath table) throws Exception;
}
