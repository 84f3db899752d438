package ValvoTo;

/**
 * The kind of a parsed command.
 */
enum QueryType {
    UNKNOWN, UNPARSED, SELECT, INSERT, UPDATE, DELETE, UPSERT, GETDELETED;

    /** The kind of a parsed statement. */
    public static QueryType of(SqlNode node) {
        if (node == null) return UNPARSED;
        if (node instanceof SelectQuery || node instanceof UnionStatement) return SELECT;
        if (node instanceof InsertStatement) return INSERT;
        if (node instanceof UpdateStatement) return UPDATE;
        if (node instanceof DeleteStatement) return DELETE;
        return UNKNOWN;
    }
}
