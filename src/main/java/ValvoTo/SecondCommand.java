package ValvoTo;

/**
 * The population standard deviation aggregate STDEVP, which MySQL has as STDDEV_POP: calls are rewritten to STDDEV_POP with the same
 * arguments and modifier.
 */
class SecondCommand extends AggregateFunctionBase {
    public SecondCommand() {
        this.name = "STDEVP";
    }

    @Override
    public SqlExpr rewrite(ColumnExpression expression) throws Exception {
        NodeList<Expression> arguments = ((FunctionCall) expression).getArguments();
        if (expression.hasModifier()) {
            return new FunctionCall("STDDEV_POP", expression.getModifier(), arguments);
        }
        return new FunctionCall("STDDEV_POP", arguments);
    }
}
