package ValvoTo;

/**
 * The status listener is used for notification of status and activity.
 */
public interface StatusListener {
	/**
	 *
	 * @param msgId The string resourceId for the message
	 * @param arg A string argument to put inside the message.
	 */
	void onMessage(int msgId, String arg);

	/**
	 *
	 * @param data The data that was transmitted or received.
	 */
	void onData(byte data[]);

	/**
	 * Signals an error.
	 *
	 * @param errorSourceId
	 * @param field
	 * @param row
	 * @param sqlState
	 * @param dbError
	 * @param dbErrorDescription
	 * @param subId
	 */
	void onError(int errorSourceId, String field, int row, String sqlState, String dbError, String dbErrorDescription, int subId);
}
