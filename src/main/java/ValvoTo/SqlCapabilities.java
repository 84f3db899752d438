package ValvoTo;

/**
 * What a data source says it supports (its SYS_SQLINFO rows): the SQL capabilities, transactions,
 * catalogs and schemas, and the settings of replication.
 */
public class SqlCapabilities {
    /** The criteria a source evaluates unless it says otherwise: comparisons, LIKE, IN, NULL tests, AND/OR/NOT. */
    public static final String[] DEFAULT_CRITERIA = {"=", "<>", "<", "<=", ">", ">=", "LIKE", "NOT LIKE", "IN", "NOT IN",
            "IS NULL", "IS NOT NULL", "AND", "OR", "NOT", "BETWEEN"};

    public boolean loaded, configured;
    public boolean supportsTransaction, supportsMultipleCatalogs, supportsMultipleSchemas;
    public boolean mergeAlways, checkCacheUseParentId;
    public String[] sqlCapabilities = DEFAULT_CRITERIA;
    public String[] keyProperties = new String[0];
    public String[] replicationSkipTables, ignoreIntervalsOnInitialReplicate, replicationTimecheckColumns;
    public String replicationMinDateQuery, replicationMinFunction, replicationMaxDateQuery, replicationMaxFunction;
    public String replicationStartDate;
}
