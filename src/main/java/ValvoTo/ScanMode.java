package ValvoTo;

/** How much of a table a scan reads: all rows, or a partial (paged) fetch. */
public enum ScanMode {
    Full, Partial
}
