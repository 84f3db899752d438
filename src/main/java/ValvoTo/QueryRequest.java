package ValvoTo;

/**
 * A query awaiting its reply on a connection, which its canceller may stop after a timeout.
 */
class QueryRequest {
    private QueryCanceller canceller;
    private StatementType statementType;
    private volatile boolean cancelled;

    void setCanceller(QueryCanceller canceller) { this.canceller = canceller; }

    QueryCanceller getCanceller() { return canceller; }

    void setStatementType(StatementType statementType) { this.statementType = statementType; }

    StatementType getStatementType() { return statementType; }

    void setCancelled() { cancelled = true; }

    boolean isCancelled() { return cancelled; }
}
