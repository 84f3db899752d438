package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A table or view as the metadata calls list it.
 */
public class TableInfo extends Table {
    /** Cache destination: whether its identifiers are case-sensitive, and its longest column name (-1: no limit). */
    public boolean caseSensitive;
    public int maxColumnLength = -1;

    public TableInfo(String catalog, String schema, String name, String type, String owner, String remarks,
                     boolean system, List attributes) {
        super(catalog, schema, name, type, owner, remarks, system, attributes);
    }

    /** REPLICATE options (CacheOptions, then the statement's parameters). */
    public String tempTableName, startDate, endDate, deleteMode, tablePrefix, tableOptions, providerOptions;
    public boolean mergeAlways, statusOnly, noStatus, skipDeleted, continueOnError, dropTable, truncateTable,
            dropIndexes, localTemp, globalTemp, upperCase, lowerCase, localBatch, alterSchema, quoteNames,
            excludeNewColumns, skipColumnCheck, skipSchemaChange, ignoreDeleteErrors, noIntervals;
    public int batchSize, commitMode, timeInterval, innerBatchSize;
    /** Option names without a meaning here, kept upper-case (e.g. DATA_TRUNCATE). */
    public String[] extraOptions;
    /** Days per replication window; 0 reads in one window. */
    private int interval;

    public TableInfo() {
        this(null, null, null, null, null, null, false, null);
    }

    public int getInterval() { return interval; }

    /** Reads "name=value, flag, ..." into options, names lower-cased; a flag alone is "true". */
    public static void parseOptions(String text, Hashtable<String, String> options) {
        for (String part : text.split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String name = (eq < 0 ? part : part.substring(0, eq)).trim().toLowerCase();
            String value = eq < 0 ? "true" : OsUtils.unquote(part.substring(eq + 1).trim(), true);
            options.put(name, value);
        }
    }

    /**
     * The options of defaults (or none), then those of the options text, then params (lower-case
     * names). Names are matched without case and underscores: DROP_TABLE and DropTable are one.
     */
    public static TableInfo create(String options, Hashtable<String, String> params, TableInfo defaults) throws Exception {
        TableInfo info = new TableInfo();
        if (defaults != null) info.copyOptions(defaults);
        Hashtable<String, String> all = new Hashtable<String, String>();
        if (!DriverUtils.isNullOrEmpty(options)) parseOptions(options, all);
        List<String> extra = new ArrayList<String>();
        if (info.extraOptions != null) for (String e : info.extraOptions) extra.add(e);
        for (Map<String, String> m : java.util.Arrays.<Map<String, String>>asList(all, params == null ? new Hashtable<String, String>() : params)) {
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (!info.set(e.getKey().replace("_", "").replace(" ", "").toLowerCase(), e.getValue())) {
                    extra.add(e.getKey().toUpperCase());
                }
            }
        }
        info.extraOptions = extra.isEmpty() ? null : extra.toArray(new String[0]);
        return info;
    }

    private void copyOptions(TableInfo d) {
        tempTableName = d.tempTableName; startDate = d.startDate; endDate = d.endDate; deleteMode = d.deleteMode;
        tablePrefix = d.tablePrefix; tableOptions = d.tableOptions; providerOptions = d.providerOptions;
        mergeAlways = d.mergeAlways; statusOnly = d.statusOnly; noStatus = d.noStatus; skipDeleted = d.skipDeleted;
        continueOnError = d.continueOnError; dropTable = d.dropTable; truncateTable = d.truncateTable;
        dropIndexes = d.dropIndexes; localTemp = d.localTemp; globalTemp = d.globalTemp; upperCase = d.upperCase;
        lowerCase = d.lowerCase; localBatch = d.localBatch; alterSchema = d.alterSchema; quoteNames = d.quoteNames;
        excludeNewColumns = d.excludeNewColumns; skipColumnCheck = d.skipColumnCheck; skipSchemaChange = d.skipSchemaChange;
        ignoreDeleteErrors = d.ignoreDeleteErrors; noIntervals = d.noIntervals; batchSize = d.batchSize;
        commitMode = d.commitMode; timeInterval = d.timeInterval; innerBatchSize = d.innerBatchSize;
        interval = d.interval; extraOptions = d.extraOptions;
        copyCacheOptions(d);
    }

    /** Sets the option of a normalized name; false when there is none of that name. */
    private boolean set(String name, String v) throws Exception {
        switch (name) {
            case "temptablename": tempTableName = v; break;
            case "startdate": case "replicatestartdate": startDate = v; break;
            case "enddate": case "replicateenddate": endDate = v; break;
            case "deletemode": deleteMode = v; break;
            case "tableprefix": tablePrefix = v; break;
            case "tableoptions": tableOptions = v; break;
            case "provideroptions": providerOptions = v; break;
            case "mergealways": mergeAlways = flag(v); break;
            case "statusonly": case "status": statusOnly = flag(v); break;
            case "nostatus": noStatus = flag(v); break;
            case "skipdeleted": skipDeleted = flag(v); if (skipDeleted) deleteMode = "SkipDelete"; break;
            case "continueonerror": continueOnError = flag(v); break;
            case "droptable": dropTable = flag(v); break;
            case "truncatetable": truncateTable = flag(v); break;
            case "dropindexes": dropIndexes = flag(v); break;
            case "localtemp": case "localtemptable": localTemp = flag(v); break;
            case "globaltemp": case "globaltemptable": globalTemp = flag(v); break;
            case "uppercase": upperCase = flag(v); break;
            case "lowercase": lowerCase = flag(v); break;
            case "localbatch": localBatch = flag(v); break;
            case "alterschema": alterSchema = flag(v); break;
            case "quotenames": case "quoteidentifiers": quoteNames = flag(v); break;
            case "excludenewcolumns": excludeNewColumns = flag(v); break;
            case "skipcolumncheck": skipColumnCheck = flag(v); break;
            case "skipschemachange": skipSchemaChange = flag(v); break;
            case "ignoredeleteerrors": case "ignoredeletederrors": case "replicateignoredeletederrors": ignoreDeleteErrors = flag(v); break;
            case "nointervals": noIntervals = flag(v); break;
            case "batchsize": batchSize = Integer.parseInt(v.trim()); break;
            case "commitmode": commitMode = Integer.parseInt(v.trim()); break;
            case "timeinterval": timeInterval = Integer.parseInt(v.trim()); break;
            case "innerbatchsize": innerBatchSize = Integer.parseInt(v.trim()); break;
            case "interval": case "replicateinterval": interval = Integer.parseInt(v.trim()); break;
            default: return setCacheOption(name, v);
        }
        return true;
    }

    private static boolean flag(String v) throws Exception {
        return v == null || DriverUtils.toBoolean(v, true);
    }

    /** Column metadata of a table-valued source (one reference per source), or null for a plain table. */
    private List<ColumnReference> columnReferences;

    public List<ColumnReference> getColumnReferences() { return columnReferences; }

    /**
     * Whether the source compares loosely: names without case and times to the second, as MySQL
     * and MariaDB do (TIMESTAMP keeps no milliseconds unless declared with them).
     */
    public boolean ignoreCase;

    /** A table of a provider (a Dialect name such as "MySQL") with what is known of that provider's tables. */
    public static TableInfo lookup(String provider, String catalog, String table) {
        TableInfo info = new TableInfo(catalog, null, table, "TABLE", null, null, false, null);
        String p = provider == null ? "" : provider.toLowerCase(java.util.Locale.ROOT);
        info.ignoreCase = p.contains("mysql") || p.contains("mariadb");
        return info;
    }

    // ---- CACHE options (CacheOptions, then the statement's options) ----

    /** Prefix of the temp tables a cache run loads first; the replication defaults and the modes of the write. */
    public String tempTablePrefix, replicateOption, excludedColumns, includedColumns, columnMapping, tableMapping, querySettings;
    public boolean dropExisting, truncate, autoCommit, ignoreErrors, useUpsert, useMerge, preserveNames, appendOnly;
    /** Rows per transaction (0: one for the run), retries of a failed batch, longest column name (0: no limit), change tracking level and write mode. */
    public int transactionSize, retryCount, maxNameLength, trackingLevel, writeMode;

    {
        // rows written per batch unless BatchSize says otherwise; a cache run refuses fewer than 1
        batchSize = 1000;
    }

    private boolean setCacheOption(String name, String v) throws Exception {
        switch (name) {
            case "temptableprefix": tempTablePrefix = v; break;
            case "replicateoption": replicateOption = v; break;
            case "excludedcolumns": case "excludecolumns": excludedColumns = v; break;
            case "includedcolumns": case "includecolumns": includedColumns = v; break;
            case "columnmapping": columnMapping = v; break;
            case "tablemapping": tableMapping = v; break;
            case "querysettings": case "querypassthroughsettings": querySettings = v; break;
            case "dropexisting": dropExisting = flag(v); break;
            case "truncate": truncate = flag(v); break;
            case "autocommit": autoCommit = flag(v); break;
            case "ignoreerrors": ignoreErrors = flag(v); break;
            case "useupsert": case "upsert": useUpsert = flag(v); break;
            case "usemerge": case "merge": useMerge = flag(v); break;
            case "preservenames": case "preservecolumnnames": preserveNames = flag(v); break;
            case "appendonly": appendOnly = flag(v); break;
            case "transactionsize": transactionSize = Integer.parseInt(v.trim()); break;
            case "retrycount": retryCount = Integer.parseInt(v.trim()); break;
            case "maxnamelength": case "maxcolumnnamelength": maxNameLength = Integer.parseInt(v.trim()); break;
            case "trackinglevel": trackingLevel = Integer.parseInt(v.trim()); break;
            case "writemode": writeMode = Integer.parseInt(v.trim()); break;
            default: return false;
        }
        return true;
    }

    private void copyCacheOptions(TableInfo d) {
        tempTablePrefix = d.tempTablePrefix; replicateOption = d.replicateOption; excludedColumns = d.excludedColumns;
        includedColumns = d.includedColumns; columnMapping = d.columnMapping; tableMapping = d.tableMapping;
        querySettings = d.querySettings; dropExisting = d.dropExisting; truncate = d.truncate; autoCommit = d.autoCommit;
        ignoreErrors = d.ignoreErrors; useUpsert = d.useUpsert; useMerge = d.useMerge; preserveNames = d.preserveNames;
        appendOnly = d.appendOnly; transactionSize = d.transactionSize; retryCount = d.retryCount;
        maxNameLength = d.maxNameLength; trackingLevel = d.trackingLevel; writeMode = d.writeMode;
    }
}
