/*
 * Holds a successful response together with the request and session contexts it belongs to, and
 * whether rows follow; all three are set once by the constructor and only read afterwards.
 */
package ValvoTo;

/** A successful answer that streams its rows (or none) to the request's connection. */
class ResultStream extends ResponseResult {
    private final RequestContext requestContext;
    private final SessionContext sessionContext;
    /**
     * Whether rows follow; fixed at construction and read back through hasRows().
     */
    private final boolean hasRows;

    public ResultStream(RequestContext requestContext, SessionContext sessionContext, boolean hasRows) {
        super(true);
        this.requestContext = requestContext;
        this.sessionContext = sessionContext;
        this.hasRows = hasRows;
    }

    public boolean hasRows() {
        return hasRows;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }
}
