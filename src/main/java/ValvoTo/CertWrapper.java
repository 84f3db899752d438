package ValvoTo;

/** A certificate handed out by a store, with the key that belongs to it when there is one. */
public class CertWrapper {
    public final StoredCertificate source;
    public KeyEntry keyEntry;

    public CertWrapper(StoredCertificate source) {
        this.source = source;
    }

    public byte[] getEncoded() { return source.getEncoded(); }
}
