package ValvoTo;

/** Runs a query that a StatementRewriter rewrote, on the session of its statement. */
interface QueryRewriterProvider
{
  QueryResult execute(InsertNode query, Session session, SessionBinding bindings, boolean enabled) throws Exception;
}
