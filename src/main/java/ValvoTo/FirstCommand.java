package ValvoTo;

/**
 * The sample standard deviation aggregate STDEV, which MySQL has as STDDEV_SAMP: calls are rewritten to STDDEV_SAMP with the same
 * arguments and modifier.
 */
class FirstCommand extends AggregateFunctionBase {
    public FirstCommand() {
        this.name = "STDEV";
    }

    @Override
    public SqlExpr rewrite(ColumnExpression expression) throws Exception {
        NodeList<Expression> arguments = ((FunctionCall) expression).getArguments();
        if (expression.hasModifier()) {
            return new FunctionCall("STDDEV_SAMP", expression.getModifier(), arguments);
        }
        return new FunctionCall("STDDEV_SAMP", arguments);
    }
}
