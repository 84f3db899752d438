package ValvoTo;

/**
 * How rows and schema changes are written to a destination table: the operations asked for
 * (1 alter columns, 2 replace rows), flag bits (32 = alter column data types), the backup and
 * mirror modes, and the temp table used on the way.
 */
public class AlterOptions extends MergeOptions {
    /** Flag bit: column data types may be altered. */
    public static final int ALTER_COLUMN_TYPES = 0x20;

    public int backupMode;
    public int mirrorMode;
    public boolean useTransaction;
    public boolean createFromSource;
    public String tempTableSuffix;
    public String tempTableName;
    public String tempTableKind;

    public boolean hasOperation(int op) { return hasOption(op); }

    public boolean hasChange(int op) { return hasOperation(op); }

    public boolean hasAction(int flag) { return hasFlag(flag); }

    public boolean hasCapability(int flag) { return hasFlag(flag); }

    public boolean isAllowed(int flag) { return hasFlag(flag); }

    public boolean hasAnyOption(int flags) { return hasFlag(flags); }

    /** The options as AlterOptions: these when they are, otherwise a copy of the merge settings. */
    public static AlterOptions of(MergeOptions options) {
        if (options instanceof AlterOptions) return (AlterOptions) options;
        AlterOptions a = new AlterOptions();
        if (options != null) {
            a.markerColumn = options.markerColumn;
            a.index = options.index;
            a.mode = options.mode;
            a.flags = options.flags;
        }
        return a;
    }

    @Override
    public AlterOptions clone() {
        return (AlterOptions) super.clone();
    }

    /**
     * What a REPLICATE run asks of a cache write: action (1 alter schema, 2 insert, 4 delete), the
     * table flags below (59 drop table, 58 drop indexes), the column flags below (1 truncate; 2 local,
     * 4 global temp table), case mode (1 upper, 2 lower), data flags (1 truncate long values), batch mode (0 local).
     */
    public int action, caseMode, dataFlags, batchMode, batchSize, commitMode, timeInterval, innerBatchSize;
    public boolean autoCreateIndex, upsert, mergeRows, alterSchema, quoteNames, includeAllColumns, mergeAlways,
            skipColumnCheck, skipSchemaChange, windowed;
    /** The table options, the last modified time column, the run's temp table, provider options and delete mode. */
    public String tableOptions, timeColumn, tempTable, providerOptions, deleteMode;

    // ---- Cache and bulk writes (CacheTableWriter and the bulk statements) ----

    /** Mode bits: 1 re-read the table's schema on each call, 2 choose the writer by writeMode, 4 one generic transfer action. */
    public int cacheMode = 3;
    /** What may change: 1 drop an existing table, 2 add, 4 drop, 8 rename columns, 16 widen sizes, 32 widen types. */
    public int tableFlags;
    /** 1 truncate before writing, 2 auto-commit, 4 ignore errors. */
    public int columnFlags;
    /** The cache write mode (CacheTableWriter.MODE_*); 0 lets the writer choose. */
    public int writeMode;
    /** Rows a bulk copy takes at once; negative derives it from batchSize. */
    public int bulkBatchSize = -1;
    public int insertLimit;
    /** Flags of the temporary table a bulk insert loads first (1 temporary). */
    public int tempTableFlags;
    /** 2 writes the rows after preparing the table; 1 only prepares the table. */
    public int passes = 2;
    /** Keeps the table state (schema, backup) for the next call. */
    public boolean keepState;
    public boolean dropIdColumn;
    public boolean hasIdColumn;
    public String idColumnName;
    public boolean commitCleanup;
    /** Looks for a primary key even in a table this run created or truncated. */
    public boolean optimizeMode;
    /** Column names are matched case-sensitively. */
    public boolean nameMatchMode;
    /** VARCHAR sizes are created this many times the source's. */
    public int sizeMultiplier = 1;

    public boolean isModeSet(int bit) { return (cacheMode & bit) != 0; }

    public boolean allows(int bit) { return (tableFlags & bit) != 0; }

    public boolean isOptionSet(int bit) { return (columnFlags & bit) != 0; }

    public boolean shouldDrop(int bit) { return allows(bit); }

    public boolean shouldTruncate(int bit) { return isOptionSet(bit); }

    // ---- CACHE statement settings (CacheStatement.initOptions, from the TableInfo options) ----

    /** 1 upsert rows by key, 2 merge them, 0 insert; updateMode 0 appends only, 1 updates existing rows. */
    public int keyMode, updateMode;
    /** Rows per transaction, retries of a failed batch, longest column name (0: no limit), change tracking level. */
    public int transactionSize, retryCount, maxNameLength, trackingLevel;
    /** Column names are normalized; the run has no named transaction; the settings are in use and were applied. */
    public boolean normalizeNames, noTransaction, enabled, initialized;
    /** Change data capture: changed rows, and deleted rows, are captured. */
    public boolean captureChanges, captureDeletes;
    public String replicateOption, tempTablePrefix, excludedColumns, includedColumns, columnMapping, tableMapping, querySettings;
}
