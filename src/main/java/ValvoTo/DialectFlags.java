package ValvoTo;

/** Switches of the SQL that the destination dialects write, shared by the whole JVM. */
final class DialectFlags {
    /** Set once a Databricks destination is used: table suffixes and values take Databricks' forms. */
    static volatile boolean databricksMode;

    private DialectFlags() { }
}
