/*
 * Checks that a configuration is given, then returns a new SessionManager for it; a null
 * configuration raises SqlException.
 */
package ValvoTo;

/**
 * Makes the SessionManager for a configuration.
 */
public class SessionFactory {
    public static SessionManager create(Config configuration) throws SqlException {
        if (configuration == null) {
            throw new SqlException("Session", "A session needs a connection configuration.");
        }
        return new SessionManager(configuration);
    }
}
