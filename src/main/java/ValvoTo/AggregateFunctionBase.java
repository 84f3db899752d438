package ValvoTo;

/**
 * An aggregate that the provider does not have under its own name and that is rewritten into one
 * it has (VAR into VAR_SAMP): it matches the calls of its name and gives their replacement. The
 * provider registers it among the commands of CommandRegistry.
 */
abstract class AggregateFunctionBase implements CommandHandler, Rewriter {
    /** The name of the calls the aggregate replaces. */
    protected String name;

    public String getName() {
        return name;
    }

    /** The replacement of a call of this aggregate. */
    public abstract SqlExpr rewrite(ColumnExpression expression) throws Exception;

    /** The replacement keeps the alias of the call it replaces. */
    @Override
    public SqlExpr rewrite(ColumnNode col) throws Exception {
        SqlExpr r = rewrite((ColumnExpression) col);
        if (col.isAliased() && r instanceof ColumnNode) ((ColumnNode) r).setAlias(col.getAlias());
        return r;
    }

    /** True for a call of this aggregate, ignoring case. */
    @Override
    public boolean matches(ColumnNode col) {
        return col instanceof FunctionCall && name != null && name.equalsIgnoreCase(((FunctionCall) col).getName());
    }
}
