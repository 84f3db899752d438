package ValvoTo;

import java.util.Vector;

/** RSA certificates of a store, the PEM key text at each position, the selected certificate and its key. */
public class RsaEntry {
    public Vector certificates = new Vector(); // <StoredCertificate>
    public Vector keyTexts = new Vector(); // <String>
    public CertWrapper selected;
    public KeyEntry keyEntry = new KeyEntry();

    /** The key text with its line breaks restored (a PEM block written on one line). */
    public String convertKey(String text) {
        if (text == null || text.indexOf('\n') >= 0) return text;
        return text.replaceAll("(-----BEGIN [A-Z ]+-----)\\s*", "$1\n").replaceAll("\\s*(-----END [A-Z ]+-----)", "\n$1");
    }

    /** Selects the first certificate again when none is selected, loading its key. */
    public void refresh() {
        if (selected == null && !certificates.isEmpty()) {
            selected = new CertWrapper((StoredCertificate) certificates.get(0));
            String k = keyTexts.isEmpty() ? null : (String) keyTexts.get(0);
            if (k != null && k.length() > 0) CertStoreUtil.loadKey(keyEntry, convertKey(k));
        }
        if (selected != null) selected.keyEntry = keyEntry;
    }
}
