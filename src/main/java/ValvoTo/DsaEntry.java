package ValvoTo;

import java.util.Vector;

/** DSA certificates of a store and the selected one (which carries its key). */
public class DsaEntry {
    public Vector certificates = new Vector(); // <StoredCertificate>
    public CertWrapper selected;
}
