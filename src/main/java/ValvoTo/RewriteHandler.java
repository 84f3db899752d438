package ValvoTo;

/**
 * NVL(value, replacement) written as COALESCE(value, replacement).
 */
class RewriteHandler implements CommandHandler {
    public String getName() { return "NVL"; }

    public SqlExpr rewrite(ColumnNode col) { return CommandHandler.rename(col, "COALESCE"); }
}
