package ValvoTo;

import java.io.InputStream;

/**
 * Base implementation of {@link SessionHandler} which establishes a session.
 *
 */
public abstract class AbstractSessionHandler implements SessionHandler {
    protected SessionManager session;

    /** 
     * Opens a session for the given configuration.
     * 
     * @param configuration The configuration settings.
     * @return the opened session
     * @throws SqlException
     */
    protected Session openSession(Config configuration) throws SqlException {
        // The manager is created on the first call and reset on later calls, so one handler reuses
        // a single SessionManager.
        if (session == null) {
            session = SessionFactory.create(configuration);
        } else {
            session.reset();
        }
        
        // Streaming and cacheable are set again on every open, after any reset.
        Session connection = session.getSession();
                
        ((SessionImpl)connection).getSettings().options.streaming = true;   
        ((SessionImpl)connection).getSettings().options.cacheable = true;   
        connection.set("connection", configuration);
        
        // Lookups are replaced on each call with a provider for this configuration.
        session.setLookups(new ResourceLookup[] {new ConnectionPropertyProvider(configuration)});

        return connection;
    }

    @Override
    public abstract InputStream execute(Config configuration, ColumnInfo3 query, ColumnReference reference) throws Exception;
}
