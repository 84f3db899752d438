package ValvoTo;

/**
 * What a column metadata lookup reads besides the columns themselves.
 */
class ColumnQueryOptions {
    /** Whether the lookup may answer from, and fill, the metadata cache. */
    public boolean cacheEnabled = true;
    public boolean includeKeys = true;
    public boolean includeDefaults = true;
    public boolean includeIndexes = true;
}
