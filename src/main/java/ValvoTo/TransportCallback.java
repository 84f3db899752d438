package ValvoTo;

/** What TlsEngine asks of the transport under it. */
interface TransportCallback {
    /** Sends len bytes of protocol data (records) to the peer. */
    void sendRecords(byte[] data, int off, int len, int writeMode, int total);

    /** Takes decrypted application data; returns how many bytes it took. */
    int receiveAppData(byte[] data, int off, int len);

    /** Reports an error or a warning of the engine. */
    void onError(SftpException error);

    /** The connection was closed (close_notify). */
    void onClosed(boolean closed);

    /** The handshake ended (see the engine's handshake result). */
    void onHandshakeEnd();

    /** Reads more data from the peer into the engine while a handshake runs. */
    void readMore();

    /** Tells the transport what application data went out (write modes 2 and 3). */
    void onAppDataSent(byte[] sent);
}
