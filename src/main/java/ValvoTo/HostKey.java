package ValvoTo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A certificate, with its private key when it comes from a store: the peer's certificate read
 * from DER, or ours loaded from a store of one of the kinds of SSLClientCertType (PFX, JKS or PEM
 * with a PKCS #8 or PKCS #1 key, from a file or as the text itself). The subject selects the
 * entry ("*" or empty: the first with a key); the chain follows the certificate.
 */
class HostKey {
    static final int PFXFILE = 2, PFXBLOB = 3, JKSFILE = 4, JKSBLOB = 5, PEMKEY_FILE = 6, PEMKEY_BLOB = 7;
    private static final String[] TYPES = {"USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB",
            "PEMKEY_FILE", "PEMKEY_BLOB"};
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----([A-Za-z0-9+/=\\s:,\\-]*?)-----END \\1-----");

    private int storeType = -1;
    private Object store;
    private String password = "", subject = "";
    private X509Certificate certificate;
    private PrivateKey privateKey;
    private final List<X509Certificate> chain = new ArrayList<>();

    /** The certificate in DER (or PEM) bytes. */
    HostKey(byte[] encoded) {
        certificate = parse(encoded);
        chain.add(certificate);
    }

    /** The certificate and key of a store of the type named in SSLClientCertType. */
    HostKey(int storeType, String store, String password, String subject) {
        this.storeType = storeType;
        this.store = store;
        this.password = password == null ? "" : password;
        this.subject = subject == null ? "" : subject;
        try {
            if (storeType >= PFXFILE && storeType <= JKSBLOB) loadKeyStore();
            else if (storeType == PEMKEY_FILE || storeType == PEMKEY_BLOB) loadPem();
            else throw new SftpException(280, "Unsupported certificate store type " + storeType + ".");
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(280, "Cannot load the certificate store: " + e.getMessage());
        }
        if (certificate == null) throw new SftpException(280, "No certificate matching '" + subject + "' in the store.");
    }

    /** The number of a store type name (PFXFILE, PEMKEY_BLOB, ...); -1 if unknown. */
    static int typeOf(String name) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equalsIgnoreCase(name.trim())) return i;
        return -1;
    }

    private static X509Certificate parse(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new SftpException(280, "Invalid certificate: " + e.getMessage());
        }
    }

    private byte[] content() throws Exception {
        boolean file = storeType == PFXFILE || storeType == JKSFILE || storeType == PEMKEY_FILE;
        String s = (String) store;
        if (file) return Files.readAllBytes(Paths.get(s));
        if (storeType == PEMKEY_BLOB || s.trim().startsWith("-----")) return s.getBytes(StandardCharsets.UTF_8);
        return Base64.getMimeDecoder().decode(s);
    }

    private boolean selected(String alias, X509Certificate cert) {
        if (subject.isEmpty() || subject.equals("*")) return true;
        String dn = cert.getSubjectX500Principal().getName();
        return subject.equalsIgnoreCase(alias) || subject.equalsIgnoreCase(dn)
                || dn.toLowerCase().contains(subject.toLowerCase());
    }

    private void loadKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance(storeType <= PFXBLOB ? "PKCS12" : "JKS");
        ks.load(new ByteArrayInputStream(content()), password.toCharArray());
        for (String alias : Collections.list(ks.aliases())) {
            Certificate c = ks.getCertificate(alias);
            if (!(c instanceof X509Certificate) || !ks.isKeyEntry(alias) || !selected(alias, (X509Certificate) c)) continue;
            Key key = ks.getKey(alias, password.toCharArray());
            certificate = (X509Certificate) c;
            privateKey = (PrivateKey) key;
            for (Certificate ch : ks.getCertificateChain(alias)) chain.add((X509Certificate) ch);
            return;
        }
    }

    private void loadPem() throws Exception {
        Matcher m = PEM.matcher(new String(content(), StandardCharsets.UTF_8));
        while (m.find()) {
            String label = m.group(1);
            byte[] der = Base64.getMimeDecoder().decode(m.group(2).replaceAll("(?m)^[A-Za-z-]+:.*$", "").trim());
            if (label.equals("CERTIFICATE")) chain.add(parse(der));
            else if (label.equals("PRIVATE KEY")) privateKey = privateKey(der);
            else if (label.equals("RSA PRIVATE KEY")) privateKey = privateKey(pkcs1ToPkcs8(der));
            else if (label.contains("ENCRYPTED") || m.group(2).contains("Proc-Type"))
                throw new SftpException(280, "Encrypted PEM keys are not supported; use a PFX file.");
        }
        for (X509Certificate c : chain) {
            if (selected("", c) && (privateKey == null || c.getPublicKey().getAlgorithm().equals(privateKey.getAlgorithm()))) {
                chain.remove(c);
                chain.add(0, c);
                certificate = c;
                break;
            }
        }
    }

    private static PrivateKey privateKey(byte[] pkcs8) throws Exception {
        for (String alg : new String[]{"RSA", "EC", "Ed25519", "Ed448", "DSA"}) {
            try {
                return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (Exception e) {
                // not this algorithm
            }
        }
        throw new SftpException(280, "Unsupported private key.");
    }

    /** Wraps a PKCS #1 RSA key in a PKCS #8 PrivateKeyInfo. */
    private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        byte[] head = {0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        byte[] body = TlsUtil.a(head, derHeader(0x04, pkcs1.length), pkcs1);
        return TlsUtil.a(derHeader(0x30, body.length), body);
    }

    private static byte[] derHeader(int tag, int len) {
        if (len < 128) return new byte[]{(byte) tag, (byte) len};
        if (len < 256) return new byte[]{(byte) tag, (byte) 0x81, (byte) len};
        return new byte[]{(byte) tag, (byte) 0x82, (byte) (len >> 8), (byte) len};
    }

    X509Certificate certificate() { return certificate; }

    PublicKey publicKey() { return certificate.getPublicKey(); }

    PrivateKey privateKey() {
        if (privateKey == null) throw new SftpException(280, "The certificate has no private key.");
        return privateKey;
    }

    /** Key algorithm: 1 RSA, 2 DSA, 3 EC, 4 EdDSA, 0 other. */
    int N() {
        switch (publicKey().getAlgorithm()) {
            case "RSA": return 1;
            case "DSA": return 2;
            case "EC": return 3;
            case "EdDSA": case "Ed25519": case "Ed448": return 4;
            default: return 0;
        }
    }

    int keyBits() {
        PublicKey k = publicKey();
        if (k instanceof RSAKey) return ((RSAKey) k).getModulus().bitLength();
        if (k instanceof ECKey) return ((ECKey) k).getParams().getCurve().getField().getFieldSize();
        if (k instanceof DSAKey) return ((DSAKey) k).getParams().getP().bitLength();
        return N() == 4 ? CertUtil.d(this).g == 3 ? 255 : 448 : 0;
    }

    /** The store (file name or content). */
    Object e() { return store; }

    String f() { return password; }

    int g() { return storeType; }

    /** The subject: the selector of a store entry, or the certificate's subject. */
    String B() { return storeType < 0 ? certificate.getSubjectX500Principal().getName() : subject; }

    String D() { return certificate.getIssuerX500Principal().getName(); }

    /** The certificate in DER. */
    byte[] p() {
        try {
            return certificate.getEncoded();
        } catch (Exception e) {
            throw new SftpException(280, e.getMessage());
        }
    }

    /** The chain from this certificate up as far as the store holds it. */
    HostKey[] c(String alias) {
        HostKey[] out = new HostKey[chain.size()];
        out[0] = this;
        for (int i = 1; i < out.length; i++) {
            try {
                out[i] = new HostKey(chain.get(i).getEncoded());
            } catch (Exception e) {
                throw new SftpException(280, e.getMessage());
            }
        }
        return out;
    }
}
