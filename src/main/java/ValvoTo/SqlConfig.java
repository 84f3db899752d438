package ValvoTo;

/** How a cache destination takes statements: the statement used for rows that exist, unsigned types. */
public class SqlConfig {
    /** "UPDATE" when rows whose key exists are updated; otherwise they are inserted again. */
    public String statementType;
    public boolean supportsUnsigned;

    public SqlConfig(String statementType, boolean supportsUnsigned) {
        this.statementType = statementType;
        this.supportsUnsigned = supportsUnsigned;
    }
}
