package ValvoTo;

/**
 * DATALENGTH(s), the length of a value in bytes, written as OCTET_LENGTH(s).
 */
class ResolveHandler implements CommandHandler {
    public String getName() { return "DATALENGTH"; }

    public SqlExpr rewrite(ColumnNode col) { return CommandHandler.rename(col, "OCTET_LENGTH"); }
}
