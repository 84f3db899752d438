package ValvoTo;

/**
 * Keeps one session to the server that a configuration names: getSession opens it on first use
 * and reset closes it, so that the next getSession starts afresh.
 */
public class SessionManager {
    private final Config configuration;
    private SessionImpl session;
    private ResourceLookup[] lookups = new ResourceLookup[0];

    public SessionManager(Config configuration) {
        this.configuration = configuration;
    }

    public Config getConfiguration() { return configuration; }

    /** The open session, connected on first use; server errors come back as SqlException. */
    public synchronized Session getSession() throws SqlException {
        if (session == null) {
            session = new SessionImpl(configuration, lookups);
        }
        session.open();
        return session;
    }

    /** Closes the session; its values and options go with it. */
    public synchronized void reset() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /** The lookups that a session asks for names it does not hold itself. */
    public synchronized void setLookups(ResourceLookup[] lookups) {
        this.lookups = lookups == null ? new ResourceLookup[0] : lookups.clone();
        if (session != null) {
            session.setLookups(this.lookups);
        }
    }

    public synchronized ResourceLookup[] getLookups() { return lookups.clone(); }
}
