package ValvoTo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * A certificate or a bare public key, with its private key when it comes from a store: the peer's
 * certificate read from DER (or an SSH x509v3 certificate list), an SSH public key blob (type 10),
 * or ours loaded from a store of one of the kinds of SSLClientCertType / SSHClientCertType: PFX and
 * JKS through KeyStore, the others (PEM, public key files, SSH, PuTTY, XML and JWK keys) through
 * CertificateStore. The subject selects the entry ("*" or empty: the first); the chain follows
 * the certificate. A key without a certificate is key-only.
 */
class HostKey {
    static final int PFXFILE = 2, PFXBLOB = 3, JKSFILE = 4, JKSBLOB = 5, PEMKEY_FILE = 6, PEMKEY_BLOB = 7,
            PUBLIC_KEY_FILE = 8, SSHPUBLIC_KEY_BLOB = 10;
    private static final String[] TYPES = {"USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB",
            "PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_BLOB", "P7BFILE",
            "P7BBLOB", "SSHPUBLIC_KEY_FILE", "PPKFILE", "PPKBLOB", "XMLFILE", "XMLBLOB", "JWKFILE", "JWKBLOB",
            "BCFKSFILE", "BCFKSBLOB", "PKCS11"};

    private int storeType = -1;
    private Object store;
    private String password = "", subject = "";
    private X509Certificate certificate;
    private PublicKey publicKey;
    private PrivateKey privateKey;
    private byte[] sshBlob;
    private final List<X509Certificate> chain = new ArrayList<>();

    /** The certificate in DER or PEM bytes, or an SSH x509v3 certificate list (RFC 6187). */
    HostKey(byte[] encoded) {
        if (encoded.length > 0 && encoded[0] == 0) {
            NtlmWriter r = new NtlmWriter(encoded);
            r.readString();
            for (int n = r.readInt(); n > 0; n--) chain.add(CertUtil.toX509Certificate(r.readBytes()));
            if (chain.isEmpty()) throw new SftpException(280, "The SSH certificate list is empty.");
        } else chain.add(CertUtil.toX509Certificate(encoded));
        certificate = chain.get(0);
    }

    /** The certificate and key of a store of the type named in SSLClientCertType (store: text or bytes). */
    HostKey(int storeType, Object store, String password, String subject) {
        this.storeType = storeType;
        this.store = store;
        this.password = password == null ? "" : password;
        this.subject = subject == null ? "" : subject;
        try {
            if (storeType == SSHPUBLIC_KEY_BLOB && store instanceof byte[]) {
                sshBlob = (byte[]) store;
                publicKey = CertUtil.sshPublicKey(sshBlob);
            } else if (storeType >= PFXFILE && storeType <= JKSBLOB) loadKeyStore();
            else if (storeType >= PEMKEY_FILE && storeType < TYPES.length) loadStore();
            else throw new SftpException(280, "Unsupported certificate store type " + storeType + ".");
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 280, "Cannot load the certificate store: " + e.getMessage());
        }
        if (certificate == null && publicKey == null)
            throw new SftpException(280, "No certificate matching '" + subject + "' in the store.");
    }

    /** The number of a store type name (PFXFILE, PEMKEY_BLOB, ...); -1 if unknown. */
    static int typeOf(String name) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equalsIgnoreCase(name.trim())) return i;
        return -1;
    }

    private byte[] content() throws Exception {
        if (store instanceof byte[]) return (byte[]) store;
        String s = (String) store;
        if (storeType == PFXFILE || storeType == JKSFILE) return Files.readAllBytes(Paths.get(s));
        return s.trim().startsWith("-----") ? s.getBytes(StandardCharsets.UTF_8) : Base64.getMimeDecoder().decode(s);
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

    /**
     * The other kinds through CertificateStore (file types are read there). A certificate that the
     * store made up for a key alone is not kept: the HostKey is then key-only.
     */
    private void loadStore() {
        CertificateStore cs = new CertificateStore();
        byte[] data = store instanceof byte[] ? (byte[]) store : ((String) store).getBytes(StandardCharsets.UTF_8);
        cs.storeSecret(storeType, data, password);
        String sel = subject.isEmpty() ? "*" : subject;
        if (cs.keyPair != null) {
            publicKey = cs.keyPair.getPublicKey();
            privateKey = cs.keyPair.getPrivateKey();
        }
        boolean realCertificate = false;
        for (Object o : cs.certificates) realCertificate |= !((CertificateEntry) o).hasPrivateKey;
        if (!realCertificate) return;
        for (HostKey c : cs.getColumns(cs.getEntryWithKey(sel, null).getSubject())) chain.add(c.certificate);
        certificate = chain.get(0);
        if (publicKey != null && !publicKey.equals(certificate.getPublicKey())) {
            // with no subject given, the certificate of the key is taken; otherwise the key, not being its own, is dropped
            for (Object o : cs.certificates) {
                X509Certificate c = CertUtil.toX509Certificate(((CertificateEntry) o).certificate.getEncoded());
                if (sel.equals("*") && c.getPublicKey().equals(publicKey)) {
                    chain.clear();
                    for (HostKey h : cs.getColumns(((CertificateEntry) o).subject)) chain.add(h.certificate);
                    certificate = chain.get(0);
                    break;
                }
            }
            if (!publicKey.equals(certificate.getPublicKey())) privateKey = null;
        }
        publicKey = null;
    }

    X509Certificate certificate() { return certificate; }

    /** Whether this is a bare key, without a certificate. */
    boolean isKeyOnly() { return certificate == null; }

    PublicKey publicKey() { return certificate != null ? certificate.getPublicKey() : publicKey; }

    PublicKey getPublicKey() { return publicKey(); }

    PrivateKey privateKey() {
        if (privateKey == null) throw new SftpException(280, "The certificate has no private key.");
        return privateKey;
    }

    /** The public key in the SSH wire form (the blob it was read from, when it was). */
    byte[] getSshBlob() {
        return sshBlob != null ? sshBlob : CertUtil.sshPublicKeyBlob(publicKey());
    }

    /**
     * The fingerprint of the SSH public key: "" or MD5 as colon-separated hex, SHA1 and SHA256 as
     * OpenSSH writes them ("SHA256:" and the base64 without padding).
     */
    String getFingerprint(String hash) {
        String h = hash == null || hash.isEmpty() ? "MD5" : hash.toUpperCase().replace("-", "");
        try {
            byte[] d = MessageDigest.getInstance(h.startsWith("SHA") ? "SHA-" + h.substring(3) : h).digest(getSshBlob());
            if (h.equals("MD5")) return java.util.HexFormat.ofDelimiter(":").formatHex(d);
            return h + ":" + Base64.getEncoder().withoutPadding().encodeToString(d);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new SftpException(e, 280, "Unsupported fingerprint hash " + hash + ".");
        }
    }

    /** Key algorithm: 1 RSA, 2 DSA, 3 EC, 4 EdDSA, 0 other. */
    int keyAlgorithm() {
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
        return keyAlgorithm() == 4 ? CertUtil.edDsaKeyPair(this).curveId == 3 ? 255 : 448 : 0;
    }

    /** The store (file name or content). */
    Object getStore() { return store; }

    String getPassword() { return password; }

    int getStoreType() { return storeType; }

    /** The subject: the selector of a store entry, or the certificate's subject. */
    String getSubject() { return storeType < 0 ? certificate.getSubjectX500Principal().getName() : subject; }

    String getIssuerName() { return certificate.getIssuerX500Principal().getName(); }

    /** The certificate in DER. */
    byte[] encodedCertificate() {
        if (certificate == null) throw new SftpException(280, "The key has no certificate.");
        try {
            return certificate.getEncoded();
        } catch (Exception e) {
            throw new SftpException(e, 280, e.getMessage());
        }
    }

    byte[] getEncoded() { return encodedCertificate(); }

    byte[] getData() { return encodedCertificate(); }

    String getCertSubject() { return certificate.getSubjectX500Principal().getName(); }

    String getCertIssuer() { return getIssuerName(); }

    /** The chain from this certificate up as far as the store holds it. */
    HostKey[] getChain(String alias) {
        HostKey[] out = new HostKey[Math.max(1, chain.size())];
        out[0] = this;
        for (int i = 1; i < out.length; i++) {
            try {
                out[i] = new HostKey(chain.get(i).getEncoded());
            } catch (Exception e) {
                throw new SftpException(e, 280, e.getMessage());
            }
        }
        return out;
    }
}
