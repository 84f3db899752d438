package ValvoTo;

/**
 * Hears the events of a SoapMethodCall. Every event has an empty default, so a listener overrides
 * only those it wants.
 */
public interface SoapEventListener {
    /** The connection was closed: a code and a description. */
    default void onDisconnected(int statusCode, String description) { }

    /** An element was read: its namespace, its depth and its name. */
    default void onElement(String namespace, int depth, String elementName) { }

    /** A redirect to location; clear accept[0] to refuse it. */
    default void onRedirect(String location, boolean[] accept) { }

    /** The status line of the reply. */
    default void onStatus(int statusCode, String description) { }

    /** A header of the reply. */
    default void onHeader(String field, String value) { }

    /** A cookie the server set. */
    default void onCookie(String name, String value, String expires, String domain, String path, boolean secure) { }

    /** A transfer starts (direction 0 the request, 1 the reply). */
    default void onTransferStart(int direction) { }

    /** Bytes of a transfer: the count so far and the bytes so far. */
    default void onTransfer(int direction, long bytesTransferred, byte[] text) { }

    /** A transfer ended. */
    default void onTransferEnd(int direction) { }

    /** An error that ended an operation. */
    default void onError(int errorCode, String description) { }

    /** A log line: its level, the message and its kind. */
    default void onLog(int logLevel, String message, String logType) { }
}
