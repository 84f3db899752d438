package ValvoTo;

/** A certificate handed out by a store, with the key that belongs to it when there is one. */
public class CertWrapper extends StoreCertificate {
    public final StoredCertificate source;
    public KeyEntry keyEntry;

    public CertWrapper(StoredCertificate source) {
        this.source = source;
        certificate = new CertificateHolder();
        certificate.load(source.getEncoded());
    }

    public byte[] getEncoded() { return source.getEncoded(); }
}
