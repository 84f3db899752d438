package ValvoTo;

/** A SELECT made by a rewriter around a bare statement, read as a query of its own. */
class WrappedSelectStatement extends SelectQuery
{
  WrappedSelectStatement(SelectStatement inner, boolean distinct, boolean parenthesized)
  {
    super(inner.getDatabase());
    copyFrom(inner);
    setDistinct(distinct);
    setParenthesized(parenthesized);
  }
}
