package ValvoTo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;

/**
 * The state of one TLS handshake and connection: versions, randoms, secrets, certificates, the key
 * agreement and the read (m) and write (n) record ciphers, with the PRF, transcript hash,
 * signatures and RSA key transport that depend on the version.
 */
class TlsContext {
    boolean a;          // this end is the client
    boolean b;          // a client certificate was requested
    short c;            // negotiated version
    short d;            // version of the ClientHello
    byte[] e;           // session id
    byte[] f;           // master secret
    byte[] g;           // client random
    byte[] h;           // server random
    HostKey i;          // peer certificate
    int j;              // PRF hash: 0 MD5+SHA1 (or SSL3), 1 SHA-256, 2 SHA-384
    HostKey k;          // our certificate
    KeyAgreement l;     // key exchange
    RecordCipher m = new RecordCipher(false), n = new RecordCipher(true);
    byte[] o;           // TLS 1.3 PSK
    byte[] p, q, r, s, t; // TLS 1.3 exporter secret, client key and IV, server key and IV
    int u, w;           // TLS 1.3 peer's and our signature scheme
    byte[] v;           // TLS 1.3 certificate request context
    boolean x;          // a HelloRetryRequest was exchanged
    int y;              // group asked for by the HelloRetryRequest
    byte[] z;           // cookie of the HelloRetryRequest
    private RsaPublicKey rsaKey; // ephemeral RSA key of the key exchange

    private static final SecureRandom RANDOM = new SecureRandom();

    /** True for TLS 1.3 (and its drafts). */
    static boolean a(short version) {
        return version == 772 || (version & 0xff00) == 0x7f00;
    }

    /** The bytes without leading zeros. */
    static byte[] d(byte[] data) {
        int i = 0;
        while (i < data.length - 1 && data[i] == 0) i++;
        return Arrays.copyOfRange(data, i, data.length);
    }

    /** A new 512-bit RSA key for an export key exchange (public and private exponent). */
    static RsaPublicKey l() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        java.security.KeyPair kp = gen.generateKeyPair();
        RsaPublicKey key = new RsaPublicKey();
        key.b = d(((RSAPublicKey) kp.getPublic()).getModulus().toByteArray());
        key.a = d(((RSAPublicKey) kp.getPublic()).getPublicExponent().toByteArray());
        key.d = d(((RSAPrivateKey) kp.getPrivate()).getPrivateExponent().toByteArray());
        return key;
    }

    boolean a() { return c == 768; }
    boolean b() { return c >= 769; }
    boolean c() { return c >= 770; }
    boolean d() { return c == 771; }
    boolean e() { return a(c); }
    boolean f() { return n.c(); }
    boolean g() { return m.c(); }

    /** Strength of the key exchange in bits. */
    int h() {
        if (l != null) return l.bits();
        return i != null ? i.keyBits() : 0;
    }

    /** Takes the PRF hash from the selected suite. */
    void i() {
        TlsCipherSuite cs = m.a != null ? m.a : n.a;
        j = cs == null || !d() && !e() ? 0 : "SHA384".equals(cs.u()) ? 2 : 1;
    }

    /** The session to resume later. */
    SessionData j() {
        return new SessionData(e, f, c);
    }

    /** True when our RSA certificate is too strong for an export key exchange. */
    boolean k() {
        return k != null && k.N() == 1 && k.keyBits() > 512;
    }

    /** Takes the negotiated state of another context (not the record ciphers). */
    void a(TlsContext o2) {
        if (o2 == this) return;
        a = o2.a; b = o2.b; c = o2.c; d = o2.d; e = o2.e; f = o2.f; g = o2.g; h = o2.h;
        i = o2.i; j = o2.j; k = o2.k; l = o2.l; o = o2.o; p = o2.p; q = o2.q; r = o2.r;
        s = o2.s; t = o2.t; u = o2.u; w = o2.w; v = o2.v; x = o2.x; y = o2.y; z = o2.z;
        rsaKey = o2.rsaKey;
    }

    // ---- keys of the two directions, given as client's and server's

    private RecordCipher client() { return a ? n : m; }
    private RecordCipher server() { return a ? m : n; }

    void a(byte[] key, byte[] iv) { client().a.setKey(key, iv); }
    void b(byte[] key, byte[] iv) { server().a.setKey(key, iv); }
    void c(byte[] clientMac, byte[] serverMac) {
        client().a.setMacKey(clientMac);
        server().a.setMacKey(serverMac);
    }
    void d(byte[] clientIv, byte[] serverIv) {
        client().a.setIv(clientIv);
        server().a.setIv(serverIv);
    }

    /** TLS 1.3: the suite whose MAC key is the finished key of our side (write) or the peer's. */
    TlsCipherSuite a(boolean isWrite) { return isWrite ? n.a : m.a; }

    /** The Finished label of our side (write) or the peer's. */
    byte[] b(boolean isWrite) {
        boolean client = isWrite == a;
        if (a()) return client ? new byte[]{0x43, 0x4C, 0x4E, 0x54} : new byte[]{0x53, 0x52, 0x56, 0x52};
        return StringUtil.s(client ? "client finished" : "server finished");
    }

    private String prfHash() {
        TlsCipherSuite cs = m.a != null ? m.a : n.a;
        if (e()) return cs.u();
        if (d()) return cs != null && "SHA384".equals(cs.u()) ? "SHA384" : "SHA256";
        return "MD5SHA1";
    }

    /** Hash of the handshake messages. */
    byte[] a(byte[] messages) {
        return new HashAlgorithm(prfHash()).digest(messages);
    }

    /** TLS 1.3 CertificateVerify content: 64 spaces, the context string, 0 and the transcript hash. */
    byte[] a(byte[] messages, boolean isWrite) {
        boolean server = isWrite != a;
        byte[] pad = new byte[64];
        Arrays.fill(pad, (byte) 0x20);
        return TlsUtil.a(pad, StringUtil.s("TLS 1.3, " + (server ? "server" : "client") + " CertificateVerify"),
                new byte[1], a(messages));
    }

    // ---- PRF (RFC 5246 5, RFC 2246 5) and SSL3 key derivation

    byte[] a(byte[] secret, byte[] label, byte[] seed, int len) throws Exception {
        return a(secret, TlsUtil.a(label, seed), len);
    }

    /** PRF output for a seed that already holds the label. */
    byte[] a(byte[] secret, byte[] seed, int len) throws Exception {
        if (a()) {
            byte[] out = new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5"), sha = MessageDigest.getInstance("SHA-1");
            for (int i = 0; out.length < len; i++) {
                byte[] letters = new byte[i + 1];
                Arrays.fill(letters, (byte) ('A' + i));
                out = TlsUtil.a(out, md5.digest(TlsUtil.a(secret, sha.digest(TlsUtil.a(letters, secret, seed)))));
            }
            return Arrays.copyOf(out, len);
        }
        if (d() || e())
            return pHash(j == 2 ? "HmacSHA384" : "HmacSHA256", secret, seed, len);
        int half = (secret.length + 1) / 2;
        byte[] md5 = pHash("HmacMD5", Arrays.copyOf(secret, half), seed, len);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), seed, len);
        for (int i = 0; i < len; i++) md5[i] ^= sha[i];
        return md5;
    }

    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int len) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance(alg);
        mac.init(new javax.crypto.spec.SecretKeySpec(secret.length == 0 ? new byte[1] : secret, alg));
        byte[] out = new byte[0], ai = seed;
        while (out.length < len) {
            ai = mac.doFinal(ai);
            out = TlsUtil.a(out, mac.doFinal(TlsUtil.a(ai, seed)));
        }
        return Arrays.copyOf(out, len);
    }

    // ---- RSA key transport

    /** Sets the peer's (client) or our (server) ephemeral RSA key. */
    void a(RsaPublicKey key) { rsaKey = key; }

    /** Encrypts the pre-master secret for the server and writes it to the message. */
    void a(byte[] secret, NtlmWriter message) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, rsaKey != null ? rsaKey.toPublicKey() : i.publicKey());
        byte[] enc = rsa.doFinal(secret);
        if (b()) message.writeShort(enc.length);
        message.writeRaw(enc);
    }

    /** Decrypts the client's pre-master secret; a bad block gives random bytes (RFC 5246 7.4.7.1). */
    byte[] b(byte[] encrypted) throws Exception {
        PrivateKey key = rsaKey != null
                ? KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                new BigInteger(1, rsaKey.b), new BigInteger(1, rsaKey.d)))
                : k.privateKey();
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] out = rsa.doFinal(encrypted);
            if (out.length == 48) return out;
        } catch (java.security.GeneralSecurityException ex) {
            // fall through to the random secret
        }
        byte[] out = new byte[48];
        RANDOM.nextBytes(out);
        return out;
    }

    // ---- signatures

    /** Signs with our certificate's key: TLS 1.3 content with scheme w, else a hash (RSA, ECDSA, DSA). */
    byte[] c(byte[] data) throws Exception {
        PrivateKey key = k.privateKey();
        if (e()) {
            Signature sig = scheme(w);
            sig.initSign(key);
            sig.update(data);
            return sig.sign();
        }
        if (key.getAlgorithm().equals("RSA")) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            return rsa.doFinal(digestInfo(hashForLength(data.length), data));
        }
        Signature sig = Signature.getInstance("NONEwith" + (key.getAlgorithm().equals("EC") ? "ECDSA" : "DSA"));
        sig.initSign(key);
        sig.update(data);
        return sig.sign();
    }

    /** Checks the peer's CertificateVerify signature. */
    boolean a(byte[] data, byte[] signature, String hashName) throws Exception {
        if (e()) {
            Signature sig = scheme(u);
            sig.initVerify(i.publicKey());
            sig.update(data);
            return sig.verify(signature);
        }
        return a(data, signature, hashName, false);
    }

    /** Checks the peer's signature of a hash (ServerKeyExchange); isPss for RSASSA-PSS. */
    boolean a(byte[] hash, byte[] signature, String hashName, boolean isPss) throws Exception {
        PublicKey key = i.publicKey();
        hashName = hashName.toUpperCase();
        try {
            if (key.getAlgorithm().equals("RSA")) {
                Cipher rsa = Cipher.getInstance(isPss ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                byte[] em = rsa.doFinal(signature);
                return isPss ? pssVerify(em, hash, hashName, ((RSAKey) key).getModulus().bitLength())
                        : MessageDigest.isEqual(em, digestInfo(hashName, hash));
            }
            Signature sig = Signature.getInstance("NONEwith" + (key.getAlgorithm().equals("EC") ? "ECDSA" : "DSA"));
            sig.initVerify(key);
            sig.update(hash);
            return sig.verify(signature);
        } catch (java.security.GeneralSecurityException ex) {
            return false;
        }
    }

    /** EMSA-PSS verification (RFC 8017 9.1.2) with MGF1 of the same hash and a salt of its length. */
    private static boolean pssVerify(byte[] em, byte[] mHash, String hashName, int modBits) throws Exception {
        int emBits = modBits - 1, emLen = (emBits + 7) / 8;
        em = Arrays.copyOfRange(em, em.length - emLen, em.length);
        MessageDigest md = MessageDigest.getInstance(jdkHash(hashName));
        int hLen = md.getDigestLength();
        if (em[emLen - 1] != (byte) 0xbc || emLen < 2 * hLen + 2) return false;
        byte[] db = Arrays.copyOf(em, emLen - hLen - 1), hv = Arrays.copyOfRange(em, emLen - hLen - 1, emLen - 1);
        byte[] mask = new byte[0];
        for (int counter = 0; mask.length < db.length; counter++)
            mask = TlsUtil.a(mask, md.digest(TlsUtil.a(hv, new byte[]{0, 0, (byte) (counter >> 8), (byte) counter})));
        for (int x = 0; x < db.length; x++) db[x] ^= mask[x];
        db[0] &= (byte) (0xff >>> (8 * emLen - emBits));
        int sep = db.length - hLen - 1;
        for (int x = 0; x < sep; x++) if (db[x] != 0) return false;
        if (db[sep] != 1) return false;
        byte[] salt = Arrays.copyOfRange(db, sep + 1, db.length);
        return MessageDigest.isEqual(hv, md.digest(TlsUtil.a(new byte[8], mHash, salt)));
    }

    private static String jdkHash(String name) {
        return name.equals("SHA1") ? "SHA-1" : name.startsWith("SHA") ? "SHA-" + name.substring(3) : name;
    }

    private static String hashForLength(int len) {
        switch (len) {
            case 16: return "MD5";
            case 20: return "SHA1";
            case 28: return "SHA224";
            case 32: return "SHA256";
            case 48: return "SHA384";
            case 64: return "SHA512";
            default: return "MD5SHA1";
        }
    }

    /** The DER DigestInfo of a hash for PKCS #1 v1.5; MD5+SHA-1 (TLS before 1.2) goes bare. */
    private static byte[] digestInfo(String hashName, byte[] hash) {
        byte[] oid;
        switch (hashName) {
            case "MD5": oid = new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05}; break;
            case "SHA1": oid = new byte[]{0x2b, 0x0e, 0x03, 0x02, 0x1a}; break;
            case "SHA224": oid = sha2Oid(4); break;
            case "SHA256": oid = sha2Oid(1); break;
            case "SHA384": oid = sha2Oid(2); break;
            case "SHA512": oid = sha2Oid(3); break;
            default: return hash;
        }
        byte[] alg = TlsUtil.a(new byte[]{0x06, (byte) oid.length}, oid, new byte[]{0x05, 0x00});
        byte[] body = TlsUtil.a(new byte[]{0x30, (byte) alg.length}, alg, new byte[]{0x04, (byte) hash.length}, hash);
        return TlsUtil.a(new byte[]{0x30, (byte) body.length}, body);
    }

    private static byte[] sha2Oid(int last) {
        return new byte[]{0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, (byte) last};
    }

    /** The JDK signature of a TLS 1.3 signature scheme. */
    private static Signature scheme(int scheme) throws Exception {
        if (scheme == 2055) return Signature.getInstance("Ed25519");
        if (scheme == 2056) return Signature.getInstance("Ed448");
        String hash = TlsUtil.b(scheme);
        if (scheme >= 2052 && scheme <= 2059) {
            Signature sig = Signature.getInstance("RSASSA-PSS");
            String jdk = jdkHash(hash);
            sig.setParameter(new PSSParameterSpec(jdk, "MGF1", new MGF1ParameterSpec(jdk),
                    MessageDigest.getInstance(jdk).getDigestLength(), 1));
            return sig;
        }
        if (hash.isEmpty()) throw new SftpException(278, "Unsupported signature scheme " + TlsUtil.a(scheme));
        return Signature.getInstance(hash + ((scheme & 0xff) == 3 ? "withECDSA" : "withRSA"));
    }
}
