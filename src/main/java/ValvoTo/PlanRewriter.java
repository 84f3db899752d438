package ValvoTo;

/**
 * Base of the rewriters that turn a prepared statement's plan into an equivalent one; a rewriter
 * that does not apply gives null.
 */
abstract class PlanRewriter {
    protected final PreparedHandle command;
    protected final CatalogProvider catalog;
    /** The source table that the rewritten plan reads, when the rewrite replaced it; else null. */
    private TableRef sourceTable;

    protected PlanRewriter(PreparedHandle command, CatalogProvider catalog) {
        this.command = command;
        this.catalog = catalog;
    }

    /** The rewritten plan of the statement, or null when this rewriter leaves it alone. */
    public Plan rewrite() throws Exception {
        sourceTable = null;
        return rewrite(command);
    }

    protected abstract Plan rewrite(PreparedHandle root) throws Exception;

    public TableRef getSourceTable() { return sourceTable; }

    protected void setSourceTable(TableRef table) { this.sourceTable = table; }
}
