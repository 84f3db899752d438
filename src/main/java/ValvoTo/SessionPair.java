/*
 * Immutable holder that pairs a database connection with the expression that handles it, both
 * fixed at construction.
 */
package ValvoTo;

public final class SessionPair {

	private final DbConnection connection;
	private final Expression handler;

	public SessionPair(DbConnection connection, Expression handler) {
		this.connection = connection;
		this.handler = handler;

	}

	public DbConnection getConnection() {
		return this.connection;
	}

	public Expression getHandler() {
		return this.handler;
	}

}
