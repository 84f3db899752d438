package ValvoTo;

/**
 * A database connection that a session holds, paired with its handler in a SessionPair.
 */
public interface DbConnection extends DatabaseConnection {
}
