package ValvoTo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate checks of the TLS code, done with the JDK's PKIX validator: the peer's chain against
 * the trust anchors (PEM certificates or a file of them; the JDK's CA certificates when none are
 * given) and its name against the host; the keys of certificates as EcKeyPair.
 */
class CertUtil {
    /** Error bits of a(): the chain is not trusted (or not valid), the name does not match. */
    static final int UNTRUSTED = 0x0001, NAME_MISMATCH = 0x0002;

    private CertUtil() {
    }

    private static List<X509Certificate> certificates(byte[] data) throws Exception {
        List<X509Certificate> out = new ArrayList<>();
        for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)))
            out.add((X509Certificate) c);
        return out;
    }

    /** The certificates of PEM text, a file of PEM or DER certificates, or none for "". */
    static List<X509Certificate> certificates(String spec) throws Exception {
        if (spec == null || spec.trim().isEmpty()) return new ArrayList<>();
        if (spec.contains("-----BEGIN")) return certificates(spec.trim().getBytes(StandardCharsets.US_ASCII));
        return certificates(Files.readAllBytes(Paths.get(spec.trim())));
    }

    /** The JDK's trusted CA certificates. */
    static X509Certificate[] defaultTrust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (Object tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager) return ((X509TrustManager) tm).getAcceptedIssuers();
        return new X509Certificate[0];
    }

    /**
     * Checks the peer's chain (PEM strings, the peer's certificate first) and, when host is not
     * empty, its name. Returns 0 or the error bits, with the reason in errDesc[0].
     */
    static int a(HostKey cert, Vector chainPem, String trustAnchors, String crlUrl, int verifyOptions,
                 String host, String signatureAlgorithms, String[] certVerify, String[] errDesc, boolean checkCrl) {
        int flags = 0;
        errDesc[0] = "";
        try {
            List<X509Certificate> chain = new ArrayList<>();
            for (Object pem : chainPem) chain.addAll(certificates(((String) pem).getBytes(StandardCharsets.US_ASCII)));
            Set<TrustAnchor> anchors = new HashSet<>();
            List<X509Certificate> given = certificates(trustAnchors);
            for (X509Certificate ca : given.isEmpty() ? List.of(defaultTrust()) : given)
                anchors.add(new TrustAnchor(ca, null));
            // a chain ending in a trust anchor is checked without it
            while (chain.size() > 1 && anchors.stream().anyMatch(t -> t.getTrustedCert().equals(chain.get(chain.size() - 1))))
                chain.remove(chain.size() - 1);
            boolean anchorItself = anchors.stream().anyMatch(t -> t.getTrustedCert().equals(chain.get(0)));
            if (anchorItself) {
                chain.get(0).checkValidity();
            } else {
                PKIXParameters params = new PKIXParameters(anchors);
                params.setRevocationEnabled(checkCrl);
                CertPathValidator.getInstance("PKIX").validate(
                        CertificateFactory.getInstance("X.509").generateCertPath(chain), params);
            }
        } catch (Exception e) {
            flags |= UNTRUSTED;
            errDesc[0] = "The certificate is not trusted: " + e.getMessage();
        }
        if (host != null && !host.isEmpty() && !matchesHost(cert.certificate(), host)) {
            flags |= NAME_MISMATCH;
            errDesc[0] = (errDesc[0].isEmpty() ? "" : errDesc[0] + " ")
                    + "The certificate's name does not match the host " + host + ".";
        }
        return flags;
    }

    /** True when the certificate names the host (subjectAltName DNS/IP, else the CN; * wildcards). */
    static boolean matchesHost(X509Certificate cert, String host) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> alt = cert.getSubjectAlternativeNames();
            if (alt != null) for (List<?> n : alt)
                if ((Integer) n.get(0) == 2 || (Integer) n.get(0) == 7) names.add((String) n.get(1));
        } catch (Exception e) {
            return false;
        }
        if (names.isEmpty()) {
            for (String rdn : cert.getSubjectX500Principal().getName().split(","))
                if (rdn.trim().toUpperCase(Locale.ROOT).startsWith("CN=")) names.add(rdn.trim().substring(3));
        }
        String h = host.toLowerCase(Locale.ROOT);
        for (String n : names) {
            n = n.toLowerCase(Locale.ROOT);
            if (n.equals(h)) return true;
            if (n.startsWith("*.") && h.endsWith(n.substring(1)) && h.indexOf('.') == h.length() - n.length() + 1)
                return true;
        }
        return false;
    }

    /**
     * True when the certificate is the one SSLServerCert names: "*" (any), PEM text or a file of
     * it, or a SHA-1 or SHA-256 fingerprint in hex (colons and spaces allowed).
     */
    static boolean matchesServerCert(String spec, X509Certificate cert) throws Exception {
        spec = spec.trim();
        if (spec.equals("*")) return true;
        String hex = spec.replaceAll("[:\\s]", "");
        if (hex.matches("(?i)[0-9a-f]{40}|[0-9a-f]{64}")) {
            byte[] fp = MessageDigest.getInstance(hex.length() == 40 ? "SHA-1" : "SHA-256").digest(cert.getEncoded());
            return java.util.HexFormat.of().formatHex(fp).equalsIgnoreCase(hex);
        }
        for (X509Certificate c : certificates(spec)) if (c.equals(cert)) return true;
        return false;
    }

    private static int curve(java.security.PublicKey key) {
        if (key instanceof ECKey) {
            int bits = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
            return bits <= 256 ? 0 : bits <= 384 ? 1 : 2;
        }
        return ((java.security.interfaces.EdECKey) key).getParams().getName().equals("Ed448") ? 4 : 3;
    }

    private static EcKeyPair keyPair(HostKey cert) {
        java.security.PrivateKey priv = null;
        try {
            priv = cert.privateKey();
        } catch (SftpException e) {
            // a peer's certificate has no private key
        }
        return new EcKeyPair(curve(cert.publicKey()), cert.publicKey(), priv);
    }

    /** The EC key of a certificate. */
    static EcKeyPair c(HostKey cert) {
        if (cert.N() != 3) throw new SftpException(280, "The certificate has no EC key.");
        return keyPair(cert);
    }

    /** The EdDSA key of a certificate (curve 3 Ed25519, 4 Ed448). */
    static EcKeyPair d(HostKey cert) {
        if (cert.N() != 4) throw new SftpException(280, "The certificate has no EdDSA key.");
        return keyPair(cert);
    }
}
