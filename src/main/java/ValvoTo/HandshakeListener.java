package ValvoTo;

/** Hears a TLS client's handshake: status messages and the server's certificate to accept. */
interface HandshakeListener {
    void onMessage(String message);

    /**
     * The server's certificate chain (PEM) with the check's error ("" if none); accept[0] holds
     * the check's verdict and may be changed.
     */
    void checkServerCertificate(byte[] certificatePem, String subject, String issuer, String error, boolean[] accept);
}
