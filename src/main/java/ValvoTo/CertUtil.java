/*
 * Certificate and key handling for the TLS and certificate-store code, built on the JDK's
 * CertificateFactory, PKIX validator, KeyFactory, Cipher and digests, with Element and AsnReader
 * for DER the JDK does not parse. Chain checks take trust anchors from given PEM or the default
 * trust managers, validate, then match the host name, reporting failures as error bits. Each key
 * reader takes one format (PKCS #8, traditional DER and PEM, OpenSSH, PuTTY, SSH.com, JSON Web
 * Key) and fills the JDK keys of a KeyEntry, deriving the public key from the private one when the
 * format lacks it.
 */
package ValvoTo;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Certificate checks of the TLS code, done with the JDK's PKIX validator: the peer's chain against
 * the trust anchors (PEM certificates or a file of them; the JDK's CA certificates when none are
 * given) and its name against the host; the keys of certificates as EcKeyPair.
 */
class CertUtil {
    /** Error bits of verifyChain(): the chain is not trusted (or not valid), the name does not match. */
    static final int UNTRUSTED = 0x0001, NAME_MISMATCH = 0x0002;

    private CertUtil() {
    }

    /**
     * generateCertificates reads every PEM block or DER certificate in the bytes, so one call
     * takes a whole chain or bundle.
     */
    private static List<X509Certificate> certificates(byte[] data) throws Exception {
        List<X509Certificate> out = new ArrayList<>();
        for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)))
            out.add((X509Certificate) c);
        return out;
    }

    /** The certificates of PEM text, a file of PEM or DER certificates, or none for "". */
    static List<X509Certificate> certificates(String spec) throws Exception {
        // Null or blank gives an empty list, which verifyChain reads as "use the JDK's default
        // trust".
        if (spec == null || spec.trim().isEmpty()) return new ArrayList<>();
        // Text with a BEGIN marker is taken as inline PEM; anything else as a file path, read
        // whole.
        if (spec.contains("-----BEGIN")) return certificates(spec.trim().getBytes(StandardCharsets.US_ASCII));
        return certificates(Files.readAllBytes(Paths.get(spec.trim())));
    }

    /** The JDK's trusted CA certificates. */
    static X509Certificate[] defaultTrust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JDK's default CA store.
        tmf.init((KeyStore) null);
        // The accepted issuers of the first X509TrustManager become the anchors; with none an
        // empty array results.
        for (Object tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager) return ((X509TrustManager) tm).getAcceptedIssuers();
        return new X509Certificate[0];
    }

    /**
     * Checks the peer's chain (PEM strings, the peer's certificate first) and, when host is not
     * empty, its name. Returns 0 or the error bits, with the reason in errDesc[0].
     */
    static int verifyChain(HostKey cert, Vector chainPem, String trustAnchors, String crlUrl, int verifyOptions,
                 String host, String signatureAlgorithms, String[] certVerify, String[] errDesc, boolean checkCrl) {
        // Trust and name are checked independently, so both bits can be set, and errDesc[0] then
        // holds both reasons joined by a space.
        int flags = 0;
        errDesc[0] = "";
        try {
            List<X509Certificate> chain = new ArrayList<>();
            // Each PEM string may hold several certificates; all are appended in order.
            for (Object pem : chainPem) chain.addAll(certificates(((String) pem).getBytes(StandardCharsets.US_ASCII)));
            Set<TrustAnchor> anchors = new HashSet<>();
            List<X509Certificate> given = certificates(trustAnchors);
            // Given anchors replace the default set entirely rather than adding to it.
            for (X509Certificate ca : given.isEmpty() ? List.of(defaultTrust()) : given)
                anchors.add(new TrustAnchor(ca, null));
            // a chain ending in a trust anchor is checked without it
            while (chain.size() > 1 && anchors.stream().anyMatch(t -> t.getTrustedCert().equals(chain.get(chain.size() - 1))))
                chain.remove(chain.size() - 1);
            // A leaf that is itself an anchor, such as a listed self-signed certificate, is not
            // path-validated; only its dates are checked. An empty chain throws here and ends as
            // UNTRUSTED.
            boolean anchorItself = anchors.stream().anyMatch(t -> t.getTrustedCert().equals(chain.get(0)));
            if (anchorItself) {
                chain.get(0).checkValidity();
            } else {
                PKIXParameters params = new PKIXParameters(anchors);
                // Revocation checking follows checkCrl; validate() always passes false.
                params.setRevocationEnabled(checkCrl);
                CertPathValidator.getInstance("PKIX").validate(
                        CertificateFactory.getInstance("X.509").generateCertPath(chain), params);
            }
        } catch (Exception e) {
            // Any failure, from a parse error to expiry or a missing path to an anchor, is
            // reported as UNTRUSTED with the exception message.
            flags |= UNTRUSTED;
            errDesc[0] = "The certificate is not trusted: " + e.getMessage();
        }
        // The name is checked on cert, not on the chain's first element, and runs even when trust
        // failed.
        if (host != null && !host.isEmpty() && !matchesHost(cert.certificate(), host)) {
            flags |= NAME_MISMATCH;
            errDesc[0] = (errDesc[0].isEmpty() ? "" : errDesc[0] + " ")
                    + "The certificate's name does not match the host " + host + ".";
        }
        return flags;
    }

    /**
     * As verifyChain(), without revocation checks, for a chain that may be empty: the certificate alone is
     * then checked against the trust anchors.
     */
    static int validate(HostKey cert, Vector chainPem, String trustAnchors, String crlUrl, int verifyOptions,
                        String host, String signatureAlgorithms, String[] certVerify, String[] errDesc) {
        // An empty chain is replaced by a new one-element chain holding cert as PEM; the caller's
        // Vector is left as it is.
        Vector chain = chainPem;
        if (chain.isEmpty()) {
            chain = new Vector();
            chain.add(new String(StringUtil.toPem(cert.encodedCertificate(), "CERTIFICATE"), StandardCharsets.US_ASCII));
        }
        return verifyChain(cert, chain, trustAnchors, crlUrl, verifyOptions, host, signatureAlgorithms, certVerify, errDesc, false);
    }

    /** True when the certificate names the host (subjectAltName DNS/IP, else the CN; * wildcards). */
    static boolean matchesHost(X509Certificate cert, String host) {
        List<String> names = new ArrayList<>();
        try {
            // General name types 2 and 7 are DNS names and IP addresses; other types are skipped.
            Collection<List<?>> alt = cert.getSubjectAlternativeNames();
            if (alt != null) for (List<?> n : alt)
                if ((Integer) n.get(0) == 2 || (Integer) n.get(0) == 7) names.add((String) n.get(1));
        } catch (Exception e) {
            // Unreadable alternative names make the match fail rather than fall back to the CN.
            return false;
        }
        // The subject's CN entries are used only when there is no DNS or IP alternative name.
        if (names.isEmpty()) {
            for (String rdn : cert.getSubjectX500Principal().getName().split(","))
                if (rdn.trim().toUpperCase(Locale.ROOT).startsWith("CN=")) names.add(rdn.trim().substring(3));
        }
        String h = host.toLowerCase(Locale.ROOT);
        for (String n : names) {
            n = n.toLowerCase(Locale.ROOT);
            if (n.equals(h)) return true;
            // A wildcard covers exactly one label. For *.example.com (13 chars) and a.example.com
            // (13 chars), the first dot sits at 1 = 13 - 13 + 1, so it matches; a.b.example.com
            // (15 chars) needs its first dot at 3 but has it at 1, and example.com lacks the
            // .example.com suffix.
            if (n.startsWith("*.") && h.endsWith(n.substring(1)) && h.indexOf('.') == h.length() - n.length() + 1)
                return true;
        }
        return false;
    }

    /**
     * True when the certificate is the one SSLServerCert names: "*" (any), PEM text or a file of
     * it (or of the CA certificate that signed it), or a SHA-1 or SHA-256 fingerprint in hex
     * (colons and spaces allowed).
     */
    static boolean matchesServerCert(String spec, X509Certificate cert) throws Exception {
        spec = spec.trim();
        if (spec.equals("*")) return true;
        // Colons and whitespace are stripped first, so AB:CD... and abcd... give the same
        // fingerprint.
        String hex = spec.replaceAll("[:\\s]", "");
        // Exactly 40 hex digits select SHA-1 and 64 select SHA-256, taken over the certificate's
        // DER encoding and compared ignoring case.
        if (hex.matches("(?i)[0-9a-f]{40}|[0-9a-f]{64}")) {
            byte[] fp = MessageDigest.getInstance(hex.length() == 40 ? "SHA-1" : "SHA-256").digest(cert.getEncoded());
            return java.util.HexFormat.of().formatHex(fp).equalsIgnoreCase(hex);
        }
        // Otherwise spec is PEM or a file. An entry equal to the certificate matches; the first
        // entry whose key verifies the certificate's signature decides the result by comparing
        // that entry's subject with the certificate's issuer.
        for (X509Certificate c : certificates(spec)) {
            if (c.equals(cert)) return true;
            try {
                cert.verify(c.getPublicKey());
                return c.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
            } catch (Exception e) {
                // not signed by this one
            }
        }
        return false;
    }

    /**
     * EC keys map by field size to index 0 (up to 256 bits), 1 (up to 384) or 2 (larger, such as
     * 521); EdDSA keys to 3, or 4 for Ed448. Any other key type fails with ClassCastException.
     */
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
    static EcKeyPair ecKeyPair(HostKey cert) {
        // keyAlgorithm 3 is taken as EC here and 4 as EdDSA below; any other value throws code 280
        // before the key is read.
        if (cert.keyAlgorithm() != 3) throw new SftpException(280, "The certificate has no EC key.");
        return keyPair(cert);
    }

    /** The EdDSA key of a certificate (curve 3 Ed25519, 4 Ed448). */
    static EcKeyPair edDsaKeyPair(HostKey cert) {
        if (cert.keyAlgorithm() != 4) throw new SftpException(280, "The certificate has no EdDSA key.");
        return keyPair(cert);
    }

    // ---- stores: PEM text, files, names and certificate parts (CertificateStore)

    /**
     * A PEM (or RFC 4716 SSH2) block: 1 BEGIN line, 2 dashes, 3 label, 4 key label ("RSA PRIVATE
     * KEY"), 5 key label without KEY, 6 the words before the kind, 7 PUBLIC or PRIVATE, 8 header
     * lines, 9 base64 body.
     */
    static final RegexMatch PEM_PATTERN = RegexMatch.compile(
            "((-{4,5}) ?BEGIN (((((?:[A-Z0-9]+ )*)(PUBLIC|PRIVATE)) KEY)|[A-Z0-9 ]*?[A-Z0-9]) ?-{4,5})\\r?\\n"
            + "((?:[A-Za-z-]+: ?[^\\r\\n]*(?:\\\\\\r?\\n[^\\r\\n]*)*\\r?\\n)*)(.*?)-{4,5} ?END [A-Z0-9 ]*? ?-{4,5}");
    /** An RFC 4716 public key: 3 label, 4 header lines, 6 base64 body. */
    static final RegexMatch SSH2_PUBLIC_KEY_PATTERN = RegexMatch.compile(
            "((-{4}) ?BEGIN (SSH2 PUBLIC KEY) ?-{4})\\r?\\n"
            + "((?:[A-Za-z-]+: ?[^\\r\\n]*(?:\\\\\\r?\\n[^\\r\\n]*)*\\r?\\n)*)(\\s*)(.*?)-{4} ?END SSH2 PUBLIC KEY ?-{4}");

    /** The content of the store file named. */
    static byte[] decodeStoreData(String fileName) {
        try {
            // The name is trimmed; any read failure, a missing file included, becomes code 271
            // with the cause kept.
            return Files.readAllBytes(Paths.get(fileName.trim()));
        } catch (Exception e) {
            throw new SftpException(e, 271, "Cannot open certificate store: cannot read file " + fileName + ".");
        }
    }

    /** PEM text whose line breaks were lost (one line) with them put back; "" when it holds no PEM. */
    static String restoreNewlines(String text) {
        if (!text.contains("BEGIN ")) return "";
        // Three passes put a newline after each BEGIN line, after Proc-Type, DEK-Info and Comment
        // header values, and on both sides of each END line: "-----BEGIN X----- AAAA -----END
        // X-----" becomes the BEGIN line, AAAA and the END line on lines of their own.
        return text.replaceAll("(-{4,5} ?BEGIN [A-Z0-9 ]+? ?-{4,5})\\s*", "$1\n")
                .replaceAll("((?:Proc-Type|DEK-Info|Comment): ?[^ ]+)\\s+", "$1\n")
                .replaceAll("\\s*(-{4,5} ?END [A-Z0-9 ]+? ?-{4,5})", "\n$1\n");
    }

    /** Base64 text decoded; bytes that are not base64 text (DER) are returned as they are. */
    static byte[] decodeBase64(byte[] data) {
        String s = new String(data, StandardCharsets.ISO_8859_1).trim();
        // Empty input, or any character outside the base64 alphabet and whitespace, is taken as
        // binary DER and returned unchanged.
        if (s.isEmpty() || !s.matches("[A-Za-z0-9+/=\\s]+")) return data;
        return Base64.getMimeDecoder().decode(s);
    }

    /** The DER body of the first PEM block of the bytes. */
    static byte[] pemToDer(byte[] pem) {
        RegexMatch m = PEM_PATTERN.match(new String(pem, StandardCharsets.ISO_8859_1));
        if (!m.found()) throw new SftpException(271, "No PEM block found.");
        // Group 9 is the base64 body; the MIME decoder skips the line breaks inside it.
        return Base64.getMimeDecoder().decode(m.group(9).trim());
    }

    /** The hash (MD5, SHA1, SHA256, ...) of data in lower-case hex. */
    static String hashHex(String algorithm, byte[] data) {
        try {
            String a = algorithm.toUpperCase(Locale.ROOT).replace("-", "");
            // Dashes are removed and SHA names get one back, so sha256, SHA-256 and Sha256 all
            // become SHA-256 and SHA1 becomes SHA-1; MD5 passes unchanged, and a bare SHA stays
            // SHA.
            a = a.startsWith("SHA") && a.length() > 3 ? "SHA-" + a.substring(3) : a;
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance(a).digest(data));
        } catch (Exception e) {
            throw new SftpException(e, 272, "Unsupported hash algorithm " + algorithm + ".");
        }
    }

    /** A distinguished name with the spaces around ',', '=' and '+' removed, for comparisons. */
    static String normalizeName(String name) {
        // "CN = a , O = b" becomes "CN=a,O=b"; null gives "".
        return name == null ? "" : name.replaceAll("\\s*([,=+;])\\s*", "$1").trim();
    }

    /** A Name (DER) as text, "CN=host, O=Org" (RFC 1779 style). */
    static String nameToString(byte[] name) {
        return new X500Principal(name).getName(X500Principal.RFC1779);
    }

    /** A Name (DER) as RFC 2253 text: most specific part first, or reversed when not. */
    static String nameToRfcString(byte[] name, boolean mostSpecificFirst) {
        String s = new X500Principal(name).getName(X500Principal.RFC2253);
        if (mostSpecificFirst) return s;
        // Splits only on commas not preceded by a backslash, so escaped commas inside values stay
        // in their part.
        List<String> parts = new ArrayList<>(List.of(s.split("(?<!\\\\),")));
        Collections.reverse(parts);
        return String.join(",", parts);
    }

    /** A UTCTime (kind 0x17) or GeneralizedTime (0x18) value as a Date. */
    static Date toDate(int kind, String value) {
        try {
            String v = value.endsWith("Z") ? value.substring(0, value.length() - 1) : value;
            // The pattern is chosen by length so times with and without seconds both parse: a
            // 10-digit UTCTime uses yyMMddHHmm and a 12-digit one yyMMddHHmmss; GeneralizedTime
            // switches at more than 12 digits.
            SimpleDateFormat f = new SimpleDateFormat(kind == 0x17 ? (v.length() > 10 ? "yyMMddHHmmss" : "yyMMddHHmm")
                    : v.length() > 12 ? "yyyyMMddHHmmss" : "yyyyMMddHHmm");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (kind == 0x17) {
                // two-digit years 50-99 are 19xx, 00-49 20xx (RFC 5280)
                Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                start.clear();
                start.set(1950, 0, 1);
                f.set2DigitYearStart(start.getTime());
            }
            // Anything past 14 characters, such as fractional seconds, is cut before parsing.
            return f.parse(v.length() > 14 ? v.substring(0, 14) : v);
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid certificate time " + value + ".");
        }
    }

    /** The subject alternative names (DNS, e-mail, URI and IP entries) of the extensions. */
    static Vector getAltNames(ExtensionList extensions) {
        Vector out = new Vector();
        byte[] v = extensions.find("2.5.29.17");
        if (v == null) return out;
        Element seq = new Element();
        seq.parse(v, 0);
        for (Element n : CertificateHolder.parts(seq.bytes)) {
            // The low five bits of the context tag give the GeneralName choice: 1 rfc822Name, 2
            // dNSName and 6 URI are kept as ASCII, 7 iPAddress is turned into its text form, and
            // other choices are skipped.
            int t = n.tag & 0x1f;
            if (t == 1 || t == 2 || t == 6) out.add(new String(n.bytes, StandardCharsets.US_ASCII));
            else if (t == 7) {
                try {
                    out.add(java.net.InetAddress.getByAddress(n.bytes).getHostAddress());
                } catch (Exception e) {
                    throw new SftpException(e, 271, "Invalid IP address in the certificate.");
                }
            }
        }
        return out;
    }

    /** The OID of the key algorithm of a SubjectPublicKeyInfo (DER). */
    static String keyAlgorithmName(byte[] spki) {
        Element seq = new Element();
        seq.parse(spki, 0);
        // The first element of the SubjectPublicKeyInfo is the AlgorithmIdentifier, whose own
        // first element is the key OID.
        Element alg = CertificateHolder.parts(seq.bytes).get(0);
        return AsnReader.decodeOid(CertificateHolder.parts(alg.bytes).get(0).bytes);
    }

    /** The key of a SubjectPublicKeyInfo (DER) as a JDK key. */
    static PublicKey toPublicKey(byte[] spki) {
        String oid = keyAlgorithmName(spki);
        // Known OIDs become JDK algorithm names; an unknown OID is used as the name itself, so
        // KeyFactory fails and code 271 names the OID.
        String alg = oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10") ? "RSA"
                : oid.equals("1.2.840.10040.4.1") ? "DSA" : oid.equals("1.2.840.10045.2.1") ? "EC"
                : oid.equals("1.3.101.112") ? "Ed25519" : oid.equals("1.3.101.113") ? "Ed448"
                : oid.equals("1.3.101.110") ? "X25519" : oid.equals("1.3.101.111") ? "X448" : oid;
        try {
            return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(spki));
        } catch (Exception e) {
            throw new SftpException(e, 271, "Unsupported public key algorithm " + oid + ".");
        }
    }

    /** The key kind of a SubjectPublicKeyInfo: RSA, DSA, ECC or EdDSA. */
    static String keyFormat(byte[] spki) {
        String a = toPublicKey(spki).getAlgorithm();
        // EC becomes ECC and Ed25519 or Ed448 become EdDSA; other names, RSA and DSA among them,
        // pass through.
        return a.equals("EC") ? "ECC" : a.startsWith("Ed") ? "EdDSA" : a;
    }

    /** The key size in bits of a SubjectPublicKeyInfo. */
    static int keySize(byte[] spki) {
        PublicKey k = toPublicKey(spki);
        if (k instanceof RSAKey) return ((RSAKey) k).getModulus().bitLength();
        if (k instanceof DSAKey) return ((DSAKey) k).getParams().getP().bitLength();
        if (k instanceof ECKey) return ((ECKey) k).getParams().getCurve().getField().getFieldSize();
        // Any other key counts as 448 bits when its algorithm name ends in 448, else 255.
        return k.getAlgorithm().endsWith("448") ? 448 : 255;
    }

    /**
     * Pairs of signature OID and display name, searched both ways: signatureAlgorithmName looks up
     * by OID, createCertificate by name.
     */
    private static final String[][] SIGNATURE_NAMES = {
        {"1.2.840.113549.1.1.4", "md5RSA"}, {"1.2.840.113549.1.1.5", "sha1RSA"}, {"1.2.840.113549.1.1.11", "sha256RSA"},
        {"1.2.840.113549.1.1.12", "sha384RSA"}, {"1.2.840.113549.1.1.13", "sha512RSA"}, {"1.2.840.113549.1.1.10", "RSASSA-PSS"},
        {"1.2.840.10040.4.3", "sha1DSA"}, {"2.16.840.1.101.3.4.3.2", "sha256DSA"}, {"1.2.840.10045.4.1", "sha1ECDSA"},
        {"1.2.840.10045.4.3.2", "sha256ECDSA"}, {"1.2.840.10045.4.3.3", "sha384ECDSA"}, {"1.2.840.10045.4.3.4", "sha512ECDSA"},
        {"1.3.101.112", "Ed25519"}, {"1.3.101.113", "Ed448"}};

    /** The name of a signature algorithm OID (sha256RSA, ...); the OID itself when unknown. */
    static String signatureAlgorithmName(String oid) {
        for (String[] n : SIGNATURE_NAMES) if (n[0].equals(oid)) return n[1];
        return oid;
    }

    /** A certificate from DER or PEM bytes. */
    static X509Certificate toX509Certificate(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid certificate: " + e.getMessage());
        }
    }

    /** Whether the issuer's key verifies the certificate's signature. */
    static boolean verifySignature(CertificateHolder.X509 cert, HostKey issuer) throws CommandException {
        try {
            // Only a SignatureException counts as a bad signature; key or encoding problems throw
            // CommandException.
            toX509Certificate(cert.encoded).verify(issuer.publicKey());
            return true;
        } catch (java.security.SignatureException e) {
            return false;
        } catch (Exception e) {
            throw new CommandException("Cannot verify the certificate signature: " + e.getMessage());
        }
    }

    /**
     * A certificate of the key's public key for the subject, valid from startDays days from now for
     * validDays days, signed with the hash (SHA1, SHA256, ...) by issuerKey for the issuer
     * certificate, or self-signed by the key when issuer is null.
     */
    static CertificateHolder.X509 createCertificate(KeyEntry key, String subject, int serialNumber, int startDays, int validDays,
                                                    X509Certificate issuer, PrivateKey issuerKey, String hash) throws CommandException {
        // With no issuer the certificate is self-signed: the entry's own private key signs and the
        // subject also becomes the issuer name.
        PrivateKey signer = issuer == null ? key.privateKey : issuerKey;
        if (signer == null || key.publicKey == null) throw new CommandException("Creating a certificate needs the key pair.");
        // The hash is normalized to the SHA256 form so it joins into JCA names such as
        // SHA256withRSA.
        String h = hash.toUpperCase(Locale.ROOT).replace("-", "");
        // the JDK refuses a hash shorter than the DSA subgroup (q over 160 bits): such keys take SHA-256
        if (h.equals("SHA1") && signer instanceof DSAPrivateKey && ((DSAPrivateKey) signer).getParams().getQ().bitLength() > 160) h = "SHA256";
        // EdDSA keys are named by their curve, Ed25519 or Ed448, which serves as both the JCA
        // signature name and the table name; others use hash + with + RSA, DSA or ECDSA.
        String kind = signer instanceof EdECPrivateKey ? ((EdECPrivateKey) signer).getParams().getName() : signer.getAlgorithm();
        String sigAlg = kind.startsWith("Ed") ? kind : h + "with" + (kind.equals("EC") ? "ECDSA" : kind);
        String oid = null;
        // The OID is found by matching hash plus kind without "with", SHA256RSA against sha256RSA
        // ignoring case; a pair absent from the table, such as SHA384 with DSA, throws below.
        for (String[] n : SIGNATURE_NAMES)
            if (n[1].equalsIgnoreCase(kind.startsWith("Ed") ? kind : h + (kind.equals("EC") ? "ECDSA" : kind))) oid = n[0];
        if (oid == null) throw new CommandException("Unsupported signature algorithm " + sigAlg + ".");
        AsnReader algId = new AsnReader();
        algId.writeElement(6, AsnReader.encodeOid(oid));
        // RSA algorithm identifiers carry an explicit NULL parameter; the other kinds are written
        // without one.
        if (kind.equals("RSA")) algId.writeElement(5, new byte[0]);
        algId.wrap(0x30);
        // A negative startDays back-dates the start; days are multiplied as longs, so large counts
        // do not overflow int.
        long now = System.currentTimeMillis() + startDays * 86400000L;
        // Both validity times are written as UTCTime (tag 0x17) with seconds, in UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        AsnReader validity = new AsnReader();
        validity.writeElement(0x17, f.format(new Date(now)).getBytes(StandardCharsets.US_ASCII));
        validity.writeElement(0x17, f.format(new Date(now + validDays * 86400000L)).getBytes(StandardCharsets.US_ASCII));
        validity.wrap(0x30);
        AsnReader tbs = new AsnReader();
        // Fields are written in TBSCertificate order: version, serial, signature algorithm,
        // issuer, validity, subject, public key.
        tbs.writeElement(0xa0, new byte[] {2, 1, 2});
        // toByteArray gives the minimal two's-complement form, so serial 128 becomes 00 80 and
        // stays positive.
        tbs.writeElement(2, BigInteger.valueOf(serialNumber).toByteArray());
        tbs.write(algId.toByteArray());
        tbs.write(issuer == null ? new X500Principal(subject).getEncoded() : issuer.getSubjectX500Principal().getEncoded());
        tbs.write(validity.toByteArray());
        tbs.write(new X500Principal(subject).getEncoded());
        // A JDK public key's encoding is already a SubjectPublicKeyInfo and goes in as it is.
        tbs.write(key.publicKey.getEncoded());
        tbs.wrap(0x30);
        try {
            Signature s = Signature.getInstance(sigAlg);
            s.initSign(signer);
            s.update(tbs.toByteArray());
            byte[] sig = s.sign();
            AsnReader cert = new AsnReader();
            cert.write(tbs.toByteArray());
            cert.write(algId.toByteArray());
            // The BIT STRING content starts with a zero unused-bits byte, hence the extra leading
            // byte.
            byte[] bits = new byte[sig.length + 1];
            System.arraycopy(sig, 0, bits, 1, sig.length);
            cert.writeElement(3, bits);
            cert.wrap(0x30);
            return new CertificateHolder.X509(cert.toByteArray());
        } catch (Exception e) {
            throw new CommandException("Cannot create the certificate: " + e.getMessage());
        }
    }

    // ---- keys (CertificateStore): every reader fills the JDK keys of a KeyEntry

    /** The JDK keys of an AsymmetricKey put into entry. */
    static void loadKey(KeyEntry entry, AsymmetricKey key) {
        entry.publicKey = key.getPublicKey();
        entry.privateKey = key.getPrivateKey();
        entry.keyType = key.getKeyType();
    }

    /** The SubjectPublicKeyInfo (DER) of the entry's public key. */
    static byte[] encodePublicKey(KeyEntry entry) {
        // createKey also fills in any missing JDK keys of the entry as it goes.
        return createKey(entry, "").getPublicKey().getEncoded();
    }

    /**
     * The key of the entry as an RsaKey, DsaKey, EcKey or EdKey (null when it holds none), named
     * alias. Numbers read from XML become JDK keys first; a missing public key is computed from the
     * private one.
     */
    static AsymmetricKey createKey(KeyEntry e, String alias) {
        try {
            // The numbers read from XML are used only when the entry has no JDK keys yet; RSA
            // numbers are tried before DSA.
            if (e.publicKey == null && e.privateKey == null && e.rsa.modulus != null) {
                BigInteger n = new BigInteger(1, e.rsa.modulus), pub = new BigInteger(1, e.rsa.exponent);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                e.publicKey = kf.generatePublic(new RSAPublicKeySpec(n, pub));
                if (e.rsa.privateExponent != null) {
                    BigInteger d = new BigInteger(1, e.rsa.privateExponent);
                    // With p, q and the inverse of q a CRT key is built, its exponents computed as
                    // d mod (p-1) and d mod (q-1); otherwise a key of modulus and private exponent
                    // only.
                    if (e.rsa.primeP != null && e.rsa.primeQ != null && e.rsa.inverseQ != null) {
                        BigInteger p = new BigInteger(1, e.rsa.primeP), q = new BigInteger(1, e.rsa.primeQ);
                        e.privateKey = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, pub, d, p, q,
                                d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), new BigInteger(1, e.rsa.inverseQ)));
                    } else e.privateKey = kf.generatePrivate(new RSAPrivateKeySpec(n, d));
                }
            } else if (e.publicKey == null && e.privateKey == null && e.dsa.prime != null) {
                BigInteger p = new BigInteger(1, e.dsa.prime), q = new BigInteger(1, e.dsa.subgroupOrder), g = new BigInteger(1, e.dsa.generator);
                KeyFactory kf = KeyFactory.getInstance("DSA");
                BigInteger x = e.dsa.privateValue == null ? null : new BigInteger(1, e.dsa.privateValue);
                // Without a stored public value, y is computed as g^x mod p from the private
                // value.
                BigInteger y = e.dsa.publicValue != null ? new BigInteger(1, e.dsa.publicValue) : g.modPow(x, p);
                e.publicKey = kf.generatePublic(new DSAPublicKeySpec(y, p, q, g));
                if (x != null) e.privateKey = kf.generatePrivate(new DSAPrivateKeySpec(x, p, q, g));
            }
            // Keys read from other sources may lack the public half; it is derived from the
            // private key.
            if (e.publicKey == null && e.privateKey != null) e.publicKey = publicOf(e.privateKey);
        } catch (SftpException ex) {
            // SftpException passes unchanged; other failures become code 271 with the cause.
            throw ex;
        } catch (Exception ex) {
            throw new SftpException(ex, 271, "Invalid key: " + ex.getMessage());
        }
        // An entry with no key at all gives null rather than an error.
        if (e.publicKey == null) return null;
        String a = e.publicKey.getAlgorithm();
        // The wrapper follows the public key's algorithm; any name other than RSA, DSA and EC is
        // wrapped as EdKey.
        AsymmetricKey k = a.equals("RSA") ? new RsaKey(e.publicKey, e.privateKey) : a.equals("DSA") ? new DsaKey(e.publicKey, e.privateKey)
                : a.equals("EC") ? new EcKey(e.publicKey, e.privateKey) : new EdKey(e.publicKey, e.privateKey);
        k.alias = alias == null ? "" : alias;
        // The entry's keyType is updated to match the wrapper.
        e.keyType = k.getKeyType();
        return k;
    }

    /** The public key of a private key (RSA CRT, DSA, EdDSA; EC when its encoding carries the point). */
    private static PublicKey publicOf(PrivateKey k) throws Exception {
        // An RSA key without CRT parts carries no public exponent and falls through to the final
        // error.
        if (k instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey r = (RSAPrivateCrtKey) k;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(r.getModulus(), r.getPublicExponent()));
        }
        if (k instanceof DSAPrivateKey) {
            DSAParams p = ((DSAPrivateKey) k).getParams();
            // y = g^x mod p, computed with the key's own parameters.
            return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
                    p.getG().modPow(((DSAPrivateKey) k).getX(), p.getP()), p.getP(), p.getQ(), p.getG()));
        }
        if (k instanceof EdECPrivateKey) {
            // EdDSA key generation takes the private key from the random source: feed it the seed
            byte[] seed = ((EdECPrivateKey) k).getBytes().orElseThrow();
            KeyPairGenerator g = KeyPairGenerator.getInstance(k.getAlgorithm());
            g.initialize(((EdECPrivateKey) k).getParams(), new java.security.SecureRandom() {
                @Override
                public void nextBytes(byte[] b) {
                    // Every request is filled from the start of the seed, so the generated pair is
                    // the pair of this seed.
                    System.arraycopy(seed, 0, b, 0, b.length);
                }
            });
            return g.generateKeyPair().getPublic();
        }
        if (k instanceof ECPrivateKey) {
            // ECPrivateKey (SEC 1) inside PKCS #8: [1] publicKey follows the private value
            List<Element> info = CertificateHolder.parts(firstElement(k.getEncoded()).bytes);
            List<Element> sec1 = CertificateHolder.parts(firstElement(info.get(2).bytes).bytes);
            for (Element el : sec1)
                if (el.tag == 0xa1) {
                    // The [1] element wraps a BIT STRING whose first byte counts unused bits; it
                    // is dropped before the point bytes go to EcKeyPair.
                    byte[] bits = firstElement(el.bytes).bytes;
                    return new EcKeyPair(curveIndex(((ECPrivateKey) k).getParams()), Arrays.copyOfRange(bits, 1, bits.length)).publicKey;
                }
        }
        // Reached for RSA keys without CRT data, EC keys whose encoding has no public point, and
        // other key types.
        throw new SftpException(271, "The private key does not give its public key.");
    }

    private static Element firstElement(byte[] der) {
        Element e = new Element();
        e.parse(der, 0);
        return e;
    }

    private static int curveIndex(java.security.spec.ECParameterSpec p) {
        int bits = p.getCurve().getField().getFieldSize();
        return bits <= 256 ? 0 : bits <= 384 ? 1 : 2;
    }

    /**
     * Tried in this order by parsePkcs8Key; the first factory that accepts the encoding wins.
     */
    private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "DSA", "Ed25519", "Ed448"};

    /** A PKCS #8 PrivateKeyInfo, or an EncryptedPrivateKeyInfo opened with the password. */
    static void parsePkcs8Key(KeyEntry entry, byte[] der, boolean publicOnly, boolean encrypted, String password) {
        if (encrypted) {
            try {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                // PBES2 names its actual scheme (PBEWithHmacSHA256AndAES_256, ...) in its parameters
                String alg = info.getAlgParameters() != null ? info.getAlgParameters().toString() : info.getAlgName();
                // The same name selects the key factory and the cipher; any failure, a wrong
                // password included, becomes code 280.
                SecretKeyFactory f = SecretKeyFactory.getInstance(alg);
                Cipher c = Cipher.getInstance(alg);
                // A null password is used as an empty one.
                c.init(Cipher.DECRYPT_MODE, f.generateSecret(new PBEKeySpec(password == null ? new char[0] : password.toCharArray())),
                        info.getAlgParameters());
                der = info.getKeySpec(c).getEncoded();
            } catch (Exception e) {
                throw new SftpException(e, 280, "Error decoding key: Password was incorrect or the encryption is not supported.");
            }
        }
        for (String alg : KEY_ALGORITHMS) {
            try {
                // The first factory that accepts the encoding sets privateKey and ends the loop;
                // rejections are swallowed.
                entry.privateKey = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(der));
                break;
            } catch (Exception e) {
                // another algorithm
            }
        }
        if (entry.privateKey == null) throw new SftpException(271, "Cannot read the PKCS #8 private key.");
        try {
            entry.publicKey = publicOf(entry.privateKey);
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid key: " + e.getMessage());
        }
        // With publicOnly the private key is still decoded, so the public key can be derived, then
        // dropped.
        if (publicOnly) entry.privateKey = null;
    }

    /** A traditional DER private key: type 1 PKCS #1 RSA, 2 OpenSSL DSA, 3 SEC 1 EC, 0 PKCS #8. */
    static void parseDerKey(KeyEntry entry, int type, byte[] der) {
        try {
            if (type == 0) {
                parsePkcs8Key(entry, der, false, false, null);
                return;
            }
            List<Element> p = CertificateHolder.parts(firstElement(der).bytes);
            if (type == 1) {
                BigInteger[] v = new BigInteger[9];
                // PKCS #1 RSAPrivateKey: element 0 is the version, then n, e, d, p, q, dP, dQ and
                // qInv fill the CRT spec in that order.
                for (int i = 0; i < 9; i++) v[i] = new BigInteger(p.get(i).bytes);
                entry.privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                        new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
            } else if (type == 2) {
                // The OpenSSL DSA sequence is version, p, q, g, y, x; x, p, q and g make the
                // private key, and the public key is derived after the branches.
                BigInteger[] v = new BigInteger[6];
                for (int i = 0; i < 6; i++) v[i] = new BigInteger(p.get(i).bytes);
                entry.privateKey = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(v[5], v[1], v[2], v[3]));
            } else if (type == 3) {
                // wrap the SEC 1 key in PKCS #8 with its curve; the JDK reads it from there
                byte[] curve = null;
                // The [0] element of the SEC 1 key holds the curve parameters, copied into the
                // algorithm identifier.
                for (Element el : p) if (el.tag == 0xa0) curve = el.bytes;
                if (curve == null) throw new SftpException(271, "The EC key does not name its curve.");
                AsnReader alg = new AsnReader();
                alg.writeElement(6, AsnReader.encodeOid("1.2.840.10045.2.1"));
                alg.write(curve);
                alg.wrap(0x30);
                AsnReader info = new AsnReader();
                // PrivateKeyInfo: version 0, the algorithm identifier, then the whole SEC 1 DER as
                // an OCTET STRING.
                info.writeElement(2, new byte[] {0});
                info.write(alg.toByteArray());
                info.writeElement(4, der);
                info.wrap(0x30);
                parsePkcs8Key(entry, info.toByteArray(), false, false, null);
                // Returns early because parsePkcs8Key has already set both keys.
                return;
            } else throw new SftpException(271, "Unknown private key format.");
            // Reached for RSA and DSA only; the public key is derived from the private one.
            entry.publicKey = publicOf(entry.privateKey);
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid private key: " + e.getMessage());
        }
    }

    /** OpenSSL's traditional PEM encryption (DEK-Info): key from MD5(password, salt = IV[0..8]). */
    static byte[] decryptKeyData(byte[] data, String password, String algorithm, byte[] iv, boolean encrypt) {
        // A null algorithm means the data is not encrypted; it is returned unchanged.
        if (algorithm == null) return data;
        String a = algorithm.toUpperCase(Locale.ROOT);
        String cipher = a.startsWith("AES") ? "AES/CBC/PKCS5Padding" : a.startsWith("DES-EDE3") ? "DESede/CBC/PKCS5Padding"
                : a.equals("DES-CBC") ? "DES/CBC/PKCS5Padding" : null;
        if (cipher == null) throw new SftpException(280, "Unsupported key encryption " + algorithm + ".");
        // Key length from the name: AES-128 16 bytes, AES-192 24, other AES 32, DES-EDE3 24, DES
        // 8.
        int keyLen = a.startsWith("AES-128") ? 16 : a.startsWith("AES-192") ? 24 : a.startsWith("AES") ? 32 : a.startsWith("DES-EDE3") ? 24 : 8;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] pw = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
            byte[] key = new byte[0], block = new byte[0];
            // Each round hashes the previous digest, the password and the first 8 IV bytes:
            // AES-256 needs 32 bytes, so two 16-byte MD5 rounds; DES-EDE3 also takes two and is
            // cut to 24.
            while (key.length < keyLen) {
                md5.update(block);
                md5.update(pw);
                md5.update(iv, 0, 8);
                block = md5.digest();
                key = TlsUtil.concat(key, block);
            }
            Cipher c = Cipher.getInstance(cipher);
            // The JCA key name is the cipher string up to its first slash (AES, DESede or DES);
            // the whole IV goes to CBC.
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(key, keyLen), cipher.substring(0, cipher.indexOf('/'))), new IvParameterSpec(iv));
            // A wrong password mostly shows as a padding failure here and is reported as code 280.
            return c.doFinal(data);
        } catch (Exception e) {
            throw new SftpException(e, 280, "Error decoding key: Password was incorrect.");
        }
    }

    /** A public key in PEM: "RSA PUBLIC KEY" (PKCS #1) or any other label (SubjectPublicKeyInfo). */
    static void parsePublicKey(KeyEntry entry, String pem) {
        RegexMatch m = PEM_PATTERN.match(pem);
        if (!m.found()) throw new SftpException(271, "Cannot open certificate store: the public key format is unknown.");
        byte[] der = Base64.getMimeDecoder().decode(m.group(9).trim());
        try {
            // Group 3 is the whole label, so only an exact "RSA PUBLIC KEY" is read as a PKCS #1
            // modulus and exponent.
            if (m.group(3).equals("RSA PUBLIC KEY")) {
                List<Element> p = CertificateHolder.parts(firstElement(der).bytes);
                entry.publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(p.get(0).bytes), new BigInteger(p.get(1).bytes)));
            } else entry.publicKey = toPublicKey(der);
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid public key: " + e.getMessage());
        }
    }

    // ---- SSH key formats

    private static final String[] SSH_CURVES = {"nistp256", "nistp384", "nistp521"};

    /** The SSH wire form of a public key (ssh-rsa, ssh-dss, ecdsa-sha2-*, ssh-ed25519, ssh-ed448). */
    static byte[] sshPublicKeyBlob(PublicKey key) {
        NtlmWriter w = new NtlmWriter();
        // Each form starts with its type string; numbers are written as the two's-complement bytes
        // of toByteArray, so a value with its top bit set gets a leading zero.
        if (key instanceof RSAPublicKey) {
            w.writeString("ssh-rsa");
            w.writeBytes(((RSAPublicKey) key).getPublicExponent().toByteArray());
            w.writeBytes(((RSAPublicKey) key).getModulus().toByteArray());
        } else if (key instanceof DSAPublicKey) {
            DSAParams p = ((DSAPublicKey) key).getParams();
            w.writeString("ssh-dss");
            for (BigInteger v : new BigInteger[] {p.getP(), p.getQ(), p.getG(), ((DSAPublicKey) key).getY()}) w.writeBytes(v.toByteArray());
        } else if (key instanceof ECPublicKey) {
            // The curve index from the field size picks nistp256, nistp384 or nistp521, used in
            // the type and again as the curve name field.
            int c = curveIndex(((ECPublicKey) key).getParams());
            w.writeString("ecdsa-sha2-" + SSH_CURVES[c]);
            w.writeString(SSH_CURVES[c]);
            w.writeBytes(new EcKeyPair(c, key, null).encodePublic(false));
        } else if (key instanceof EdECPublicKey) {
            // A JDK EdEC key is wrapped as EdPublicKey to reach its raw key bytes.
            EdPublicKey e = key instanceof EdPublicKey ? (EdPublicKey) key : new EdPublicKey((EdECPublicKey) key);
            w.writeString(e.getParams().getName().equalsIgnoreCase("Ed448") ? "ssh-ed448" : "ssh-ed25519");
            w.writeBytes(e.getRaw());
        } else throw new SftpException(280, "Unsupported SSH key algorithm " + key.getAlgorithm() + ".");
        return w.toByteArray();
    }

    /** The public key of SSH wire data, read from r (which then stands after it). */
    private static PublicKey readSshPublicKey(String type, NtlmWriter r) throws Exception {
        if (type.equals("ssh-rsa")) {
            // ssh-rsa stores e before n, while RSAPublicKeySpec takes n first.
            BigInteger e = new BigInteger(r.readBytes());
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(r.readBytes()), e));
        }
        if (type.equals("ssh-dss")) {
            // ssh-dss stores p, q, g, then y.
            BigInteger p = new BigInteger(r.readBytes()), q = new BigInteger(r.readBytes()), g = new BigInteger(r.readBytes());
            return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(new BigInteger(r.readBytes()), p, q, g));
        }
        if (type.startsWith("ecdsa-sha2-")) {
            // The curve name field must be one of the three NIST names; anything else throws code
            // 280.
            int c = Arrays.asList(SSH_CURVES).indexOf(r.readString());
            if (c < 0) throw new SftpException(280, "Unsupported curve of " + type + ".");
            return new EcKeyPair(c, r.readBytes()).publicKey;
        }
        if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
            byte[] raw = r.readBytes();
            // The raw key is prefixed with a fixed SubjectPublicKeyInfo header for its curve so
            // X509EncodedKeySpec can read it.
            byte[] head = type.equals("ssh-ed25519") ? new byte[] {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00}
                    : new byte[] {0x30, 0x43, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x71, 0x03, 0x3a, 0x00};
            return new EdPublicKey((EdECPublicKey) KeyFactory.getInstance(type.equals("ssh-ed25519") ? "Ed25519" : "Ed448")
                    .generatePublic(new X509EncodedKeySpec(TlsUtil.concat(head, raw))));
        }
        throw new SftpException(280, "Unsupported SSH key algorithm " + type + ".");
    }

    /** The public key of an SSH key blob. */
    static PublicKey sshPublicKey(byte[] blob) {
        try {
            NtlmWriter r = new NtlmWriter(blob);
            // The blob starts with its type string, which selects the reader for the rest.
            return readSshPublicKey(r.readString(), r);
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 280, "Invalid SSH public key: " + e.getMessage());
        }
    }

    /**
     * An SSH public key: the wire blob, its base64 text, or an OpenSSH public key line
     * ("ssh-ed25519 AAAA... comment").
     */
    static void parseSsh2PublicKey(KeyEntry entry, byte[] key) {
        byte[] blob = key;
        // A first byte of zero marks binary wire data, whose four-byte length prefix begins with
        // zero; any other first byte is read as text.
        if (key.length > 0 && key[0] != 0) {
            String[] words = new String(key, StandardCharsets.ISO_8859_1).trim().split("\\s+");
            // With two or more words and a first word that does not look like base64, the second
            // word is the key, as in "ssh-ed25519 AAAA... comment"; otherwise all words are joined
            // as one base64 text.
            String b64 = words.length > 1 && !words[0].matches("[A-Za-z0-9+/]{20,}=*") ? words[1] : String.join("", words);
            blob = Base64.getMimeDecoder().decode(b64);
        }
        entry.publicKey = sshPublicKey(blob);
    }

    /** The private part of an SSH key in the OpenSSH (and PuTTY) order, after the key type. */
    private static void readSshPrivateKey(KeyEntry entry, String type, NtlmWriter r) throws Exception {
        if (type.equals("ssh-rsa")) {
            // OpenSSH's private order is n, e, d, iqmp, p, q; dP and dQ are computed because the
            // format leaves them out.
            BigInteger n = new BigInteger(r.readBytes()), e = new BigInteger(r.readBytes()), d = new BigInteger(r.readBytes());
            BigInteger iqmp = new BigInteger(r.readBytes()), p = new BigInteger(r.readBytes()), q = new BigInteger(r.readBytes());
            entry.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
                    d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), iqmp));
            entry.publicKey = publicOf(entry.privateKey);
        } else if (type.equals("ssh-dss")) {
            BigInteger p = new BigInteger(r.readBytes()), q = new BigInteger(r.readBytes()), g = new BigInteger(r.readBytes());
            BigInteger y = new BigInteger(r.readBytes()), x = new BigInteger(r.readBytes());
            KeyFactory f = KeyFactory.getInstance("DSA");
            entry.publicKey = f.generatePublic(new DSAPublicKeySpec(y, p, q, g));
            entry.privateKey = f.generatePrivate(new DSAPrivateKeySpec(x, p, q, g));
        } else if (type.startsWith("ecdsa-sha2-")) {
            // EC and EdDSA private sections repeat the public part first, read with
            // readSshPublicKey, then hold the private value.
            entry.publicKey = readSshPublicKey(type, r);
            entry.privateKey = KeyFactory.getInstance("EC").generatePrivate(
                    new ECPrivateKeySpec(new BigInteger(1, r.readBytes()), ((ECPublicKey) entry.publicKey).getParams()));
        } else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
            entry.publicKey = readSshPublicKey(type, r);
            byte[] sk = r.readBytes();
            // Only the first 32 bytes (57 for Ed448) of the stored private field are kept as the
            // key.
            int n = type.equals("ssh-ed25519") ? 32 : 57;
            entry.privateKey = KeyFactory.getInstance(type.equals("ssh-ed25519") ? "Ed25519" : "Ed448").generatePrivate(
                    new EdECPrivateKeySpec(((EdECPublicKey) entry.publicKey).getParams(), Arrays.copyOf(sk, n)));
        } else throw new SftpException(280, "Unsupported SSH key algorithm " + type + ".");
    }

    /** An OpenSSH private key ("openssh-key-v1"), encrypted with bcrypt and aes256-ctr/cbc or not. */
    static void parseOpenSshKey(KeyEntry entry, byte[] data, String password) {
        try {
            // The file must start with the magic text followed by a NUL byte.
            byte[] magic = "openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII);
            if (data.length < magic.length || !Arrays.equals(Arrays.copyOf(data, magic.length), magic))
                throw new SftpException(271, "Not an OpenSSH private key.");
            NtlmWriter r = new NtlmWriter(data, magic.length, data.length - magic.length);
            String cipher = r.readString(), kdf = r.readString();
            byte[] kdfOptions = r.readBytes();
            // Only files holding exactly one key are read.
            if (r.readInt() != 1) throw new SftpException(271, "OpenSSH key files with several keys are not supported.");
            // The public key blob is skipped; the private section that follows is what is read.
            r.readBytes();
            byte[] priv = r.readBytes();
            if (!cipher.equals("none")) {
                if (password == null || password.isEmpty()) throw new SftpException(280, "Error decoding key: the key needs a password.");
                // Ciphers starting with aes256- are accepted, CTR for names ending in ctr, else
                // CBC; the 32-byte key and 16-byte IV come from one bcrypt derivation with the
                // salt and rounds of kdfOptions.
                if (!cipher.startsWith("aes256-")) throw new SftpException(280, "Unsupported OpenSSH key cipher " + cipher + ".");
                NtlmWriter o = new NtlmWriter(kdfOptions);
                byte[] salt = o.readBytes();
                byte[] key = new byte[32], iv = new byte[16];
                CertificateStore.deriveBcryptKey(password, kdf, salt, o.readInt(), key, iv);
                Cipher c = Cipher.getInstance(cipher.endsWith("ctr") ? "AES/CTR/NoPadding" : "AES/CBC/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                priv = c.doFinal(priv);
            }
            NtlmWriter p = new NtlmWriter(priv);
            // The section begins with two check integers that must be equal; a mismatch after
            // decryption is reported as a wrong password.
            if (p.readInt() != p.readInt()) throw new SftpException(280, "Error decoding key: Password was incorrect.");
            readSshPrivateKey(entry, p.readString(), p);
            // The comment after the key becomes the entry's name.
            entry.setName(p.readString());
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid OpenSSH private key: " + e.getMessage());
        }
    }

    /**
     * A PuTTY private key (PPK version 2, or 3 without encryption); version 2 encryption is
     * aes256-cbc with the key from SHA-1 of the password. The MAC is checked.
     */
    static void parseProtectedKey(KeyEntry entry, String text, String password) {
        Map<String, String> h = new LinkedHashMap<>();
        // Headers are "Name: Value" lines; an X-Lines header takes the next X lines as one value,
        // so Public-Lines: 2 joins the two lines that follow.
        String[] lines = text.replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(": ");
            if (colon < 0) continue;
            String name = lines[i].substring(0, colon), value = lines[i].substring(colon + 2).trim();
            if (name.endsWith("-Lines")) {
                StringBuilder b = new StringBuilder();
                for (int n = Integer.parseInt(value); n > 0; n--) b.append(lines[++i].trim());
                value = b.toString();
            }
            h.put(name, value);
        }
        // Version 3 is looked for first; the header value is the key type.
        String version = h.containsKey("PuTTY-User-Key-File-3") ? "3" : h.containsKey("PuTTY-User-Key-File-2") ? "2" : null;
        if (version == null) throw new SftpException(271, "Not a PuTTY private key (version 2 or 3).");
        String type = h.get("PuTTY-User-Key-File-" + version), enc = h.getOrDefault("Encryption", "none");
        String comment = h.getOrDefault("Comment", "");
        byte[] pub = Base64.getDecoder().decode(h.getOrDefault("Public-Lines", "")), priv = Base64.getDecoder().decode(h.getOrDefault("Private-Lines", ""));
        try {
            byte[] pw = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
            byte[] macKey;
            // Unencrypted version 2 keys use SHA-1 of the fixed text and the password as MAC key;
            // version 3 uses an empty key.
            if (enc.equals("none")) macKey = version.equals("3") ? new byte[0] : sha1("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII), pw);
            else if (enc.equals("aes256-cbc") && version.equals("2")) {
                // The AES key is SHA-1 of counter 0 and password followed by SHA-1 of counter 1
                // and password, 40 bytes cut to 32, with an all-zero IV.
                byte[] key = TlsUtil.concat(sha1(new byte[] {0, 0, 0, 0}, pw), sha1(new byte[] {0, 0, 0, 1}, pw));
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 32), "AES"), new IvParameterSpec(new byte[16]));
                priv = c.doFinal(priv);
                macKey = sha1("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII), pw);
            } else throw new SftpException(280, "Unsupported PuTTY key encryption " + enc + " (version " + version + ").");
            // The MAC covers type, encryption, comment and the public and decrypted private blobs,
            // each length-prefixed.
            NtlmWriter m = new NtlmWriter();
            m.writeString(type);
            m.writeString(enc);
            m.writeString(comment);
            m.writeBytes(pub);
            m.writeBytes(priv);
            String alg = version.equals("3") ? "HmacSHA256" : "HmacSHA1";
            Mac mac = Mac.getInstance(alg);
            // HMAC pads its key with zeros, so the empty key (which SecretKeySpec refuses) equals one zero byte
            mac.init(new SecretKeySpec(macKey.length == 0 ? new byte[1] : macKey, alg));
            // The MAC is compared as hex ignoring case; a mismatch means corruption for a plain
            // key and a wrong password for an encrypted one.
            if (!java.util.HexFormat.of().formatHex(mac.doFinal(m.toByteArray())).equalsIgnoreCase(h.getOrDefault("Private-MAC", "")))
                throw new SftpException(280, enc.equals("none") ? "The PuTTY key is corrupt (MAC mismatch)." : "Error decoding key: Password was incorrect.");
            // The public and private blobs are merged into OpenSSH's private order so
            // readSshPrivateKey can read them.
            NtlmWriter pr = new NtlmWriter(pub), sr = new NtlmWriter(priv);
            pr.readString();
            NtlmWriter all = new NtlmWriter();
            if (type.equals("ssh-rsa")) {
                byte[] e = pr.readBytes(), n = pr.readBytes();
                byte[] d = sr.readBytes(), p = sr.readBytes(), q = sr.readBytes(), iqmp = sr.readBytes();
                // PuTTY keeps e and n in the public blob and d, p, q, iqmp in the private one;
                // they are rewritten as n, e, d, iqmp, p, q.
                for (byte[] v : new byte[][] {n, e, d, iqmp, p, q}) all.writeBytes(v);
            } else if (type.equals("ssh-dss")) {
                for (int i = 0; i < 4; i++) all.writeBytes(pr.readBytes());
                all.writeBytes(sr.readBytes());
            } else {
                // For EC and EdDSA the rest of the public blob is the public part, and the private
                // blob's first string is the private value.
                all.writeRaw(pr.readRemaining());
                all.writeBytes(sr.readBytes());
            }
            readSshPrivateKey(entry, type, new NtlmWriter(all.toByteArray()));
            entry.setName(comment);
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid PuTTY private key: " + e.getMessage());
        }
    }

    private static byte[] sha1(byte[] a, byte[] b) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(a);
        return md.digest(b);
    }

    /**
     * An SSH.com private key ("SSH2 ENCRYPTED PRIVATE KEY" body, base64): RSA or DSA, plain or
     * 3des-cbc with the key from MD5 of the password.
     */
    static void parseSsh2PrivateKey(KeyEntry entry, byte[] key, String password) {
        try {
            NtlmWriter r = new NtlmWriter(decodeBase64(key));
            // The first int must equal the fixed magic value; the int after it is skipped.
            if (r.readInt() != 0x3f6ff9eb) throw new SftpException(271, "Not an SSH2 private key.");
            r.readInt();
            String type = r.readString(), cipher = r.readString();
            byte[] data = r.readBytes();
            if (cipher.equals("3des-cbc")) {
                byte[] pw = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // The 3DES key is MD5 of the password followed by MD5 of the password and that
                // first hash, 32 bytes cut to 24, with an all-zero IV.
                byte[] k1 = md5.digest(pw);
                md5.update(pw);
                byte[] k = TlsUtil.concat(k1, md5.digest(k1));
                Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 24), "DESede"), new IvParameterSpec(new byte[8]));
                data = c.doFinal(data);
            } else if (!cipher.equals("none")) throw new SftpException(280, "Unsupported SSH2 key cipher " + cipher + ".");
            NtlmWriter b = new NtlmWriter(data);
            int len = b.readInt();
            // The data starts with a length that must fit in what follows; output decrypted with a
            // wrong password mostly fails this.
            if (len < 0 || len > data.length - 4) throw new SftpException(280, "Error decoding key: Password was incorrect.");
            if (type.startsWith("if-modn")) {
                // RSA fields come as e, d, n, u, p, q, each an SSH.com mpint; u is passed as the
                // CRT coefficient.
                BigInteger e = mpint(b), d = mpint(b), n = mpint(b), u = mpint(b), p = mpint(b), q = mpint(b);
                entry.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
                        d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), u));
            } else if (type.startsWith("dl-modp")) {
                // DSA data starts with an int that is skipped; p, g, q and one more value precede
                // the private x.
                b.readInt();
                BigInteger p = mpint(b), g = mpint(b), q = mpint(b);
                mpint(b);
                entry.privateKey = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(mpint(b), p, q, g));
            } else throw new SftpException(271, "Unsupported SSH2 key type " + type + ".");
            entry.publicKey = publicOf(entry.privateKey);
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 280, "Error decoding key: " + e.getMessage());
        }
    }

    /** An SSH.com multiple precision integer: its size in bits, then the bytes. */
    private static BigInteger mpint(NtlmWriter r) {
        // The bit count is rounded up to whole bytes, so 1023 bits read 128 bytes; the value is
        // taken as unsigned.
        return new BigInteger(1, r.readRaw((r.readInt() + 7) / 8));
    }

    /**
     * A JSON Web Key (RFC 7517; kty RSA, EC or OKP). Its other string members go to attributes.
     */
    static void parseKeyText(KeyEntry entry, String json) {
        Map<String, String> m = new LinkedHashMap<>();
        // Only members with string values are collected, wherever they occur in the JSON, with
        // escapes kept as written.
        Matcher mm = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (mm.find()) m.put(mm.group(1), mm.group(2));
        String kty = m.getOrDefault("kty", "");
        try {
            if (kty.equals("RSA")) {
                KeyFactory f = KeyFactory.getInstance("RSA");
                BigInteger n = b64u(m, "n"), e = b64u(m, "e");
                entry.publicKey = f.generatePublic(new RSAPublicKeySpec(n, e));
                // A CRT private key is built only when qi is present, and then p, q, dp and dq
                // must be there too; otherwise modulus and d alone.
                if (m.containsKey("d")) entry.privateKey = m.containsKey("qi")
                        ? f.generatePrivate(new RSAPrivateCrtKeySpec(n, e, b64u(m, "d"), b64u(m, "p"), b64u(m, "q"), b64u(m, "dp"), b64u(m, "dq"), b64u(m, "qi")))
                        : f.generatePrivate(new RSAPrivateKeySpec(n, b64u(m, "d")));
            } else if (kty.equals("EC")) {
                // crv must be P-256, P-384 or P-521, giving curve index 0 to 2.
                int c = Arrays.asList("P-256", "P-384", "P-521").indexOf(m.get("crv"));
                if (c < 0) throw new SftpException(271, "Unsupported JWK curve " + m.get("crv") + ".");
                EcKeyPair k = new EcKeyPair();
                k.curve = c;
                k.pointX = b64u(m, "x").toByteArray();
                k.pointY = b64u(m, "y").toByteArray();
                entry.publicKey = new EcKeyPair(c, k.encodePoint(false)).publicKey;
                if (m.containsKey("d")) entry.privateKey = KeyFactory.getInstance("EC").generatePrivate(
                        new ECPrivateKeySpec(b64u(m, "d"), ((ECPublicKey) entry.publicKey).getParams()));
            } else if (kty.equals("OKP")) {
                String crv = m.getOrDefault("crv", "");
                if (!crv.equals("Ed25519") && !crv.equals("Ed448")) throw new SftpException(271, "Unsupported JWK curve " + crv + ".");
                // The raw x is length-prefixed so it can go through the SSH Ed25519 or Ed448
                // reader.
                NtlmWriter w = new NtlmWriter();
                w.writeBytes(Base64.getUrlDecoder().decode(m.get("x")));
                entry.publicKey = readSshPublicKey(crv.equals("Ed25519") ? "ssh-ed25519" : "ssh-ed448", new NtlmWriter(w.toByteArray()));
                if (m.containsKey("d")) entry.privateKey = KeyFactory.getInstance(crv).generatePrivate(
                        new EdECPrivateKeySpec(new NamedParameterSpec(crv), Base64.getUrlDecoder().decode(m.get("d"))));
            } else throw new SftpException(271, "Cannot open certificate store: unsupported JWK key type '" + kty + "'.");
        } catch (SftpException e) {
            throw e;
        } catch (Exception e) {
            throw new SftpException(e, 271, "Invalid JSON Web Key: " + e.getMessage());
        }
        // Members other than the key parameters, such as kid or alg, are kept in attributes.
        for (Map.Entry<String, String> a : m.entrySet())
            if (!Arrays.asList("kty", "n", "e", "d", "p", "q", "dp", "dq", "qi", "crv", "x", "y").contains(a.getKey()))
                entry.attributes.put(a.getKey(), a.getValue());
    }

    private static BigInteger b64u(Map<String, String> m, String name) {
        String v = m.get(name);
        if (v == null) throw new SftpException(271, "The JSON Web Key has no '" + name + "'.");
        // The base64url decoder reads JWK values written without padding; the bytes are taken as
        // an unsigned integer.
        return new BigInteger(1, Base64.getUrlDecoder().decode(v));
    }
}
