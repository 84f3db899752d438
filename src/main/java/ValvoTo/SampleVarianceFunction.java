/*
 * Rewrites a VAR aggregate call into VAR_SAMP with the same arguments, keeping the call's modifier
 * when it has one.
 */
package ValvoTo;

class SampleVarianceFunction extends AggregateFunctionBase
{
  private String functionName = "VAR";
  
  public SampleVarianceFunction()
  {
    this.name = this.functionName;
  }
  
  @Override
  public SqlExpr rewrite(ColumnExpression expression)
    throws Exception
  {
    // Assumes the expression is a FunctionCall; any other type throws ClassCastException.
    NodeList<Expression> arguments = ((FunctionCall)expression).getArguments();
    if (expression.hasModifier()) {
      return new FunctionCall("VAR_SAMP", expression.getModifier(), arguments);
    }
    return new FunctionCall("VAR_SAMP", arguments);
  }
}
