package ValvoTo;

/** What TlsEngine asks of the transport under it. */
interface TransportCallback {
    /** Sends len bytes of protocol data (records) to the peer. */
    void a(byte[] data, int off, int len, int writeMode, int total);

    /** Takes decrypted application data; returns how many bytes it took. */
    int b(byte[] data, int off, int len);

    /** Reports an error or a warning of the engine. */
    void c(SftpException error);

    /** The connection was closed (close_notify). */
    void m(boolean closed);

    /** The handshake ended (see the engine's handshake result). */
    void A();

    /** Reads more data from the peer into the engine while a handshake runs. */
    void B();

    /** Tells the transport what application data went out (write modes 2 and 3). */
    void f_(byte[] sent);
}
