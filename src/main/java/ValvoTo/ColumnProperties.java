package ValvoTo;

/**
 * How an engine result set reads a column: the name it goes by in the rows and the extension
 * (a column reference) that gives its value instead of the row, over the column's metadata.
 */
class ColumnProperties {
    /** The name of the column in the rows. */
    public String name;
    /** The column reference that gives the value, or null for the row's own value. */
    public String extension;
    private final ColumnMetadata metadata;

    ColumnProperties(ColumnMetadata metadata) {
        this.metadata = metadata;
    }

    ColumnMetadata getMetadata() {
        return metadata;
    }
}
