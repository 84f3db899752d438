package ValvoTo;

/**
 * ISNULL(value, replacement) of two arguments, written as COALESCE(value, replacement); the one-argument ISNULL(x) test is left alone.
 */
class PrepareHandler implements CommandHandler {
    public String getName() { return "ISNULL"; }

    @Override
    public boolean matches(ColumnNode col) {
        return CommandHandler.super.matches(col) && ((FunctionCall) col).getArguments().size() == 2;
    }

    public SqlExpr rewrite(ColumnNode col) { return CommandHandler.rename(col, "COALESCE"); }
}
