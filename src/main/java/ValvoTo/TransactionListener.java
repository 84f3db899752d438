/*
 * Callbacks for a session's transaction events: begin, end, and failure with its exception.
 */
package ValvoTo;

public interface TransactionListener {

	void onBegin(Session session, SessionContext context) throws SqlException;

	void onEnd(Session session, SessionContext context) throws SqlException;

	void onFailure(Session session, SessionContext context, SqlException se) throws SqlException;

}
