package ValvoTo;

/** Receives the certificates of a store one by one. */
interface CertificateCallback {
    /** pem: the certificate as PEM; the last argument tells whether the entry has a private key. */
    void onCertificate(byte[] pem, String subject, String issuer, String serialNumber, boolean hasPrivateKey) throws Exception;
}
