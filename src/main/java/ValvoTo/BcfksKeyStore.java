package ValvoTo;

import java.util.Vector;

/** Certificates of a key store file, the key text at each position, the selection and its key. */
public class BcfksKeyStore {
    public Vector certificates = new Vector(); // <StoredCertificate>
    public Vector keyTexts = new Vector(); // <String>
    public CertWrapper selected;
    public KeyEntry keyEntry = new KeyEntry();
}
