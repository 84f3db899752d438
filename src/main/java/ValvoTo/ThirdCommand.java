package ValvoTo;

/**
 * The population variance aggregate VARP, which MySQL has as VAR_POP: calls are rewritten to VAR_POP with the same
 * arguments and modifier.
 */
class ThirdCommand extends AggregateFunctionBase {
    public ThirdCommand() {
        this.name = "VARP";
    }

    @Override
    public SqlExpr rewrite(ColumnExpression expression) throws Exception {
        NodeList<Expression> arguments = ((FunctionCall) expression).getArguments();
        if (expression.hasModifier()) {
            return new FunctionCall("VAR_POP", expression.getModifier(), arguments);
        }
        return new FunctionCall("VAR_POP", arguments);
    }
}
