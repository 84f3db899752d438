package ValvoTo;

/** A certificate of a CertificateStore, with its subject and thumbprints (lower-case hex). */
class CertificateEntry {
    CertificateHolder certificate;
    String subject = "";
    String friendlyName = "";
    /** Whether the store's private key belongs to this certificate. */
    boolean hasPrivateKey;

    String md5Thumbprint() { return CertUtil.hashHex("MD5", certificate.getEncoded()); }

    String sha1Thumbprint() { return CertUtil.hashHex("SHA1", certificate.getEncoded()); }

    String sha256Thumbprint() { return CertUtil.hashHex("SHA256", certificate.getEncoded()); }
}
