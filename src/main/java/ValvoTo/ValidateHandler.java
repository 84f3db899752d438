package ValvoTo;

/**
 * LEN(s), the length of a string in characters, written as CHAR_LENGTH(s).
 */
class ValidateHandler implements CommandHandler {
    public String getName() { return "LEN"; }

    public SqlExpr rewrite(ColumnNode col) { return CommandHandler.rename(col, "CHAR_LENGTH"); }
}
