package ValvoTo;

/**
 * SUBSTR(s, start[, length]) written as SUBSTRING(s, start[, length]).
 */
class FinalizeHandler implements CommandHandler {
    public String getName() { return "SUBSTR"; }

    public SqlExpr rewrite(ColumnNode col) { return CommandHandler.rename(col, "SUBSTRING"); }
}
