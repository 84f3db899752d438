package ValvoTo;

/** What a statement rewriter works on: the statement and the query it rewrites. */
class RewriteContext
{
  private final DataStatement statement;
  private final InsertNode query;

  RewriteContext(DataStatement statement, InsertNode query)
  {
    this.statement = statement;
    this.query = query;
  }

  DataStatement getStatement() { return this.statement; }

  InsertNode getQuery() { return this.query; }
}
