package ValvoTo;

/** A SELECT made by a rewriter around a bare statement, read as a query of its own. */
class WrappedSelectStatement extends SelectQuery
{
  WrappedSelectStatement(SelectStatement inner, boolean distinct, boolean parenthesized)
  {
    super(inner.getDatabase());
    // a bare statement has only its columns, table and filter to give
    setColumns(inner.getColumns());
    if (inner.getParent() != null) setParent(inner.getParent());
    setWhere(inner.getWhere());
    setDistinct(distinct);
    setParenthesized(parenthesized);
  }
}
