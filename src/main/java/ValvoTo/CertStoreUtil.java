package ValvoTo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loading and searching of the certificates and keys of a CertificateStore2. */
public class CertStoreUtil {
    private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([^-]*)-----END \\1-----");

    /**
     * The index of the first certificate whose subject, common name or SHA-1 thumbprint equals
     * subject (ignoring case); the elements are StoredCertificate, CertWrapper or null. -1 if none.
     */
    public static int indexOfSubject(Vector certs, String subject) {
        String s = subject.trim();
        for (int i = 0; i < certs.size(); i++) {
            Object o = certs.get(i);
            StoredCertificate c = o instanceof CertWrapper ? ((CertWrapper) o).source : (StoredCertificate) o;
            if (c == null) continue;
            String dn = c.getSubject();
            if (dn.equalsIgnoreCase(s) || c.getThumbprint().equalsIgnoreCase(s.replace(" ", "").replace(":", ""))) return i;
            for (String rdn : dn.split(",")) {
                String r = rdn.trim();
                if (r.regionMatches(true, 0, "CN=", 0, 3) && r.substring(3).equalsIgnoreCase(s)) return i;
            }
        }
        return -1;
    }

    /** Reads the PKCS#8 private key in the PEM text into entry. */
    public static void loadKey(KeyEntry entry, String keyText) {
        byte[] der = decodeText(keyText);
        for (String alg : new String[] { "RSA", "DSA", "EC" }) {
            try {
                PrivateKey k = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(der));
                entry.privateKey = k;
                return;
            } catch (Exception ignored) {
                // another algorithm is tried
            }
        }
        throw new SftpException(271, "Cannot read private key: the key is not an unencrypted PKCS#8 RSA, DSA or EC key.");
    }

    /** The DER bytes of the first PEM block of text, or of the whole text when it is bare base64. */
    public static byte[] decodeText(String text) {
        Matcher m = PEM.matcher(text);
        String body = m.find() ? m.group(2) : text;
        return Base64.getMimeDecoder().decode(body.trim());
    }

    /**
     * Adds the certificates and the key of encoded (PEM text or one DER certificate) to store as
     * one entry and selects subject. isText[0] tells whether the input was text; keySize[0] gets
     * the public key size in bits of the first certificate.
     */
    public static void load(CertificateStore2 store, byte[] encoded, String subject, LoadState state, boolean[] isText, int[] keySize) {
        String text = new String(encoded, StandardCharsets.ISO_8859_1);
        Matcher m = PEM.matcher(text);
        Vector certs = new Vector();
        String keyText = "";
        isText[0] = false;
        while (m.find()) {
            isText[0] = true;
            if (m.group(1).equals("CERTIFICATE")) certs.add(new StoredCertificate(Base64.getMimeDecoder().decode(m.group(2).trim())));
            else if (m.group(1).endsWith("PRIVATE KEY")) keyText = m.group(0);
        }
        if (!isText[0]) certs.add(new StoredCertificate(encoded));
        if (certs.isEmpty()) throw new SftpException(271, "Cannot open certificate store: no certificate found.");
        java.security.PublicKey pk = ((StoredCertificate) certs.get(0)).getCertificate().getPublicKey();
        keySize[0] = pk instanceof java.security.interfaces.RSAKey ? ((java.security.interfaces.RSAKey) pk).getModulus().bitLength()
                : pk instanceof java.security.interfaces.DSAKey ? ((java.security.interfaces.DSAKey) pk).getParams().getP().bitLength() : -1;
        CommandState entry = new CommandState();
        if (pk instanceof java.security.interfaces.DSAKey) {
            entry.statementHandle = new DsaEntry();
            entry.statementHandle.certificates = certs;
            entry.statementHandle.selected = new CertWrapper((StoredCertificate) certs.get(0));
            entry.statementHandle.selected.keyEntry = new KeyEntry();
            entry.statementHandle.selected.keyEntry.publicKey = pk;
            if (keyText.length() > 0) loadKey(entry.statementHandle.selected.keyEntry, keyText);
        } else {
            entry.cursorHandle = new RsaEntry();
            entry.cursorHandle.certificates = certs;
            for (int i = 0; i < certs.size(); i++) entry.cursorHandle.keyTexts.add(i == 0 ? keyText : "");
            entry.cursorHandle.keyEntry.publicKey = pk;
            entry.cursorHandle.refresh();
        }
        store.addEntry(entry);
        store.selectSubject(subject);
    }
}
