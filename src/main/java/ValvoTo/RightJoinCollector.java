/*
 * A visitor for the RightJoin phase that hands each plan node accepted by isSupported to a
 * RightJoinRewriter. It passes along the caller's error list, so rewrite errors are collected
 * there.
 */
package ValvoTo;

import java.util.List;

/*** 右连接 收集器 */
final class RightJoinCollector
    extends BaseVisitor
{
  public RightJoinCollector(Context context, List<Exception> errors)
  {
    super(Phase.RightJoin, context);
    this.errors = errors;
  }

  private List<Exception> errors;

  @Override
  protected boolean accepts(final SqlNode plan)
  {
    return isSupported(plan);
  }

  @Override
  protected void applyTo(SqlNode plan) throws Exception
  {
    Plan _plan = (Plan) plan;

    RightJoinRewriter _rjuner = new RightJoinRewriter(null, errors);
    _rjuner.rewrite((SqlNode) _plan, context);

  }

}
