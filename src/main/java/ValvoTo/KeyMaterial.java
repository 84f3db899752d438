package ValvoTo;

/** A secret or single key with its certificate, if any. */
public class KeyMaterial {
    public CertWrapper certificate;
    public KeyEntry keyEntry;
}
