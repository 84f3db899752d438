/*
 * Rewrites a one-argument MICROSECOND(x) call into EXTRACT with the MICROSECOND unit as the first
 * argument and x as the second. It keeps any alias and then passes the new call through the
 * expression converter.
 */
package ValvoTo;

final class MicrosecondExtractRewriter implements Rewriter {

    private static final String UNIT_NAME = "MICROSECOND";

    private static final ColumnRef
            MICROSECOND_LITERAL = new ColumnRef(new ConstantValue(
                    DataType.STRING, UNIT_NAME));

    private static final ExpressionConverter CONVERTER =
            new ExpressionConverter ();

    @Override
    public boolean canRewrite(ColumnNode target)
    {
        // Calls with zero or several arguments are left alone.
        return target instanceof FunctionCall && OsUtils.equalsIgnoreCase(UNIT_NAME,
                target.getName()) && ((FunctionCall)target).getArguments().size() == 1;
    }

    @Override
    public Expression rewrite(ColumnNode target)
    throws Exception {

        FunctionCall mictosecond = (FunctionCall)target;
        FunctionCall extract = null;
        NodeList parameters = new NodeList();

        // The same literal node is reused in every rewrite.
        parameters.add(MICROSECOND_LITERAL);
        parameters.add(mictosecond.getArguments().get(0));

        if(mictosecond.hasAlias())
            extract = new FunctionCall("EXTRACT", mictosecond.getAlias(), parameters);
        else
            extract = new FunctionCall("EXTRACT", parameters);

        return CONVERTER.convert(extract);
    }

}
