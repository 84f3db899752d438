/*
 * Rewrites TIMESTAMPADD(interval, count, value) calls into DATEADD with the same argument order,
 * keeping any qualifier. isTimestampAdd selects calls by name, ignoring case, and translate
 * assumes such a call with three arguments, the first a keyword.
 */
package ValvoTo;

final class TimestampAddConverter implements ExpressionRewriter {

    private static final String TIMESTAMP_ADD = "TIMESTAMPADD";

    private static final ColumnRef MICROS_PER_MILLI = new ColumnRef(LiteralType.NUMBER, "1000");

    @Override
    public Expression translate(ColumnNode tsadd) throws Exception {
        FunctionCall call = (FunctionCall) tsadd;

        Expression type_expr = call.getArguments().get(0);
        Expression count_expr = call.getArguments().get(1);
        Expression value_expr = call.getArguments().get(2);

        NodeList actuals = new NodeList();

        String interval = ((KeywordNode) type_expr).getText();

        // MICROSECOND turns into a MILLISECOND string literal with the count divided by 1000, so a
        // count of 5000 becomes 5000 / 1000.
        if (DriverUtils.equalsIgnoreCase("MICROSECOND", interval)) {
            actuals.add(new ColumnRef(LiteralType.STRING, "MILLISECOND"));

            count_expr = new PairExpression(Operator.DIVIDE, count_expr,
                    MICROS_PER_MILLI);
        } else {
            actuals.add(new ColumnRef(LiteralType.STRING, interval));
        }

        actuals.add(count_expr);
        actuals.add(value_expr);

        if (call.isQualified()) {
            return new FunctionCall("DATEADD", call.getQualifier(), actuals);
        }

        return new FunctionCall("DATEADD", actuals);

    }

    @Override
    public boolean isTimestampAdd(ColumnNode expr) {
        return expr instanceof FunctionCall &&
                DriverUtils.equalsIgnoreCase(TIMESTAMP_ADD, expr.getName());
    }

}
