package ValvoTo;

/** Base of the handlers of statement requests; create() hands a request to handle(). */
abstract class StatementHandler implements ValueFactory {
    protected final SessionContext sessionContext;
    protected final RequestContext requestContext;
    protected final Log log = new Log();

    protected StatementHandler(SessionContext sessionContext, RequestContext requestContext) {
        this.sessionContext = sessionContext;
        this.requestContext = requestContext;
    }

    public abstract ResponseResult handle(PrepareRequest request) throws Exception;

    @Override
    public ResponseResult create(PrepareRequest cmd) throws Exception {
        return handle(cmd);
    }

    /** Writes handler events to the driver's trace log. */
    protected static final class Log {
        private final TraceLogger logger = new TraceLogger("StatementHandler", 1);

        public void write(int level, long connectionId, String message) {
            logger.log(level, "Connection " + connectionId, message);
        }
    }
}
