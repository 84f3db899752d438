package ValvoTo;

/**
 * Rewrites the query of a whole statement before it runs (CrossApplyRewriter), where a
 * QueryRewriter walks the parts of a statement. The provider runs the rewritten query.
 */
abstract class StatementRewriter
{
  protected final DataStatement statement;
  protected final QueryRewriterProvider provider;

  protected StatementRewriter(DataStatement statement, QueryRewriterProvider provider)
  {
    this.statement = statement;
    this.provider = provider;
  }

  /** The rewritten query of the statement; null when it needs no rewrite. */
  protected abstract InsertNode rewriteQuery(DataStatement statement) throws Exception;

  /** Rewrites the statement's query and has the provider run it; null when nothing was rewritten. */
  protected QueryResult execute(Session session, SessionBinding bindings, boolean enabled) throws Exception
  {
    InsertNode query = rewriteQuery(this.statement);
    return query == null ? null : this.provider.execute(query, session, bindings, enabled);
  }
}
