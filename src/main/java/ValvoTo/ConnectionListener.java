package ValvoTo;

/** Hears a TLS server's handshake: it may choose the certificate and judge the client's. */
interface ConnectionListener {
    /** The client's suites and signature schemes; the store entries may be replaced. */
    void selectServerCertificate(String connectionId, String cipherSuites, String signatureAlgorithms, int[] storeType,
           String[] store, String[] storePassword, String[] subject);

    /** The client's certificate chain (PEM) with the check's error; accept[0] may be changed. */
    void checkClientCertificate(String connectionId, byte[] certificatePem, String subject, String issuer, String error, boolean[] accept);
}
