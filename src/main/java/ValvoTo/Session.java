package ValvoTo;

/**
 * A session with a server: the packet stream that commands and replies go over, the character
 * sets that text is read and written in, the capabilities the server and client agreed on, and
 * values kept for the life of the session.
 */
public interface Session {
    PacketStream getPacketStream();

    /** The character set that result text is read in. */
    String getEncoding();

    /** The character set that the server's column definitions and messages use. */
    String getCharset();

    /** The character set that statement parameters are written in. */
    String getParameterEncoding();

    int getCapabilities();

    /** True when several commands may be sent before their replies are read. */
    boolean isPipelineMode();

    /** Keeps a value under a name for the life of the session. */
    default void set(String name, Object value) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " keeps no session values.");
    }
}
