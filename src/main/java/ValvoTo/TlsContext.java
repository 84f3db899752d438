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
    boolean isClient;          // this end is the client
    boolean certificateRequested;          // a client certificate was requested
    short version;            // negotiated version
    short helloVersion;            // version of the ClientHello
    byte[] sessionId;           // session id
    byte[] masterSecret;           // master secret
    byte[] clientRandom;           // client random
    byte[] serverRandom;           // server random
    HostKey peerCertificate;          // peer certificate
    int prfHashId;              // PRF hash: 0 MD5+SHA1 (or SSL3), 1 SHA-256, 2 SHA-384
    HostKey localCertificate;          // our certificate
    KeyAgreement keyAgreement;     // key exchange
    RecordCipher readCipher = new RecordCipher(false), writeCipher = new RecordCipher(true);
    byte[] psk;           // TLS 1.3 PSK
    byte[] exporterSecret, clientTrafficKey, clientTrafficIv, serverTrafficKey, serverTrafficIv; // TLS 1.3 exporter secret, client key and IV, server key and IV
    int peerSignatureScheme, localSignatureScheme;           // TLS 1.3 peer's and our signature scheme
    byte[] certRequestContext;           // TLS 1.3 certificate request context
    boolean helloRetried;          // a HelloRetryRequest was exchanged
    int retryGroup;              // group asked for by the HelloRetryRequest
    byte[] retryCookie;           // cookie of the HelloRetryRequest
    private RsaPublicKey rsaKey; // ephemeral RSA key of the key exchange

    private static final SecureRandom RANDOM = new SecureRandom();

    /** True for TLS 1.3 (and its drafts). */
    static boolean isTls13Version(short version) {
        return version == 772 || (version & 0xff00) == 0x7f00;
    }

    /** The bytes without leading zeros. */
    static byte[] stripLeadingZeros(byte[] data) {
        int i = 0;
        while (i < data.length - 1 && data[i] == 0) i++;
        return Arrays.copyOfRange(data, i, data.length);
    }

    /** A new 512-bit RSA key for an export key exchange (public and private exponent). */
    static RsaPublicKey generateExportRsaKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        java.security.KeyPair kp = gen.generateKeyPair();
        RsaPublicKey key = new RsaPublicKey();
        key.tlsModulus = stripLeadingZeros(((RSAPublicKey) kp.getPublic()).getModulus().toByteArray());
        key.tlsExponent = stripLeadingZeros(((RSAPublicKey) kp.getPublic()).getPublicExponent().toByteArray());
        key.privateExponent = stripLeadingZeros(((RSAPrivateKey) kp.getPrivate()).getPrivateExponent().toByteArray());
        return key;
    }

    boolean isSsl3() { return version == 768; }
    boolean atLeastTls10() { return version >= 769; }
    boolean atLeastTls11() { return version >= 770; }
    boolean isTls12() { return version == 771; }
    boolean isTls13() { return isTls13Version(version); }
    boolean writeCipherActive() { return writeCipher.isActive(); }
    boolean readCipherActive() { return readCipher.isActive(); }

    /** Strength of the key exchange in bits. */
    int keyExchangeBits() {
        if (keyAgreement != null) return keyAgreement.bits();
        return peerCertificate != null ? peerCertificate.keyBits() : 0;
    }

    /** Takes the PRF hash from the selected suite. */
    void selectPrfHash() {
        TlsCipherSuite cs = readCipher.cipherSuite != null ? readCipher.cipherSuite : writeCipher.cipherSuite;
        prfHashId = cs == null || !isTls12() && !isTls13() ? 0 : "SHA384".equals(cs.hashName()) ? 2 : 1;
    }

    /** The session to resume later. */
    SessionData toSessionData() {
        return new SessionData(sessionId, masterSecret, version);
    }

    /** True when our RSA certificate is too strong for an export key exchange. */
    boolean certTooStrongForExport() {
        return localCertificate != null && localCertificate.keyAlgorithm() == 1 && localCertificate.keyBits() > 512;
    }

    /** Takes the negotiated state of another context (not the record ciphers). */
    void copyFrom(TlsContext o2) {
        if (o2 == this) return;
        isClient = o2.isClient; certificateRequested = o2.certificateRequested; version = o2.version; helloVersion = o2.helloVersion; sessionId = o2.sessionId; masterSecret = o2.masterSecret; clientRandom = o2.clientRandom; serverRandom = o2.serverRandom;
        peerCertificate = o2.peerCertificate; prfHashId = o2.prfHashId; localCertificate = o2.localCertificate; keyAgreement = o2.keyAgreement; psk = o2.psk; exporterSecret = o2.exporterSecret; clientTrafficKey = o2.clientTrafficKey; clientTrafficIv = o2.clientTrafficIv;
        serverTrafficKey = o2.serverTrafficKey; serverTrafficIv = o2.serverTrafficIv; peerSignatureScheme = o2.peerSignatureScheme; localSignatureScheme = o2.localSignatureScheme; certRequestContext = o2.certRequestContext; helloRetried = o2.helloRetried; retryGroup = o2.retryGroup; retryCookie = o2.retryCookie;
        rsaKey = o2.rsaKey;
    }

    // ---- keys of the two directions, given as client's and server's

    private RecordCipher client() { return isClient ? writeCipher : readCipher; }
    private RecordCipher server() { return isClient ? readCipher : writeCipher; }

    void setClientKey(byte[] key, byte[] iv) { client().cipherSuite.setKey(key, iv); }
    void setServerKey(byte[] key, byte[] iv) { server().cipherSuite.setKey(key, iv); }
    void setMacKeys(byte[] clientMac, byte[] serverMac) {
        client().cipherSuite.setMacKey(clientMac);
        server().cipherSuite.setMacKey(serverMac);
    }
    void setIvs(byte[] clientIv, byte[] serverIv) {
        client().cipherSuite.setIv(clientIv);
        server().cipherSuite.setIv(serverIv);
    }

    /** TLS 1.3: the suite whose MAC key is the finished key of our side (write) or the peer's. */
    TlsCipherSuite finishedKeySuite(boolean isWrite) { return isWrite ? writeCipher.cipherSuite : readCipher.cipherSuite; }

    /** The Finished label of our side (write) or the peer's. */
    byte[] finishedLabel(boolean isWrite) {
        boolean client = isWrite == isClient;
        if (isSsl3()) return client ? new byte[]{0x43, 0x4C, 0x4E, 0x54} : new byte[]{0x53, 0x52, 0x56, 0x52};
        return StringUtil.toBytes(client ? "client finished" : "server finished");
    }

    private String prfHash() {
        TlsCipherSuite cs = readCipher.cipherSuite != null ? readCipher.cipherSuite : writeCipher.cipherSuite;
        if (isTls13()) return cs.hashName();
        if (isTls12()) return cs != null && "SHA384".equals(cs.hashName()) ? "SHA384" : "SHA256";
        return "MD5SHA1";
    }

    /** Hash of the handshake messages. */
    byte[] transcriptHash(byte[] messages) {
        return new HashAlgorithm(prfHash()).digest(messages);
    }

    /** TLS 1.3 CertificateVerify content: 64 spaces, the context string, 0 and the transcript hash. */
    byte[] certificateVerifyContent(byte[] messages, boolean isWrite) {
        boolean server = isWrite != isClient;
        byte[] pad = new byte[64];
        Arrays.fill(pad, (byte) 0x20);
        return TlsUtil.concat(pad, StringUtil.toBytes("TLS 1.3, " + (server ? "server" : "client") + " CertificateVerify"),
                new byte[1], transcriptHash(messages));
    }

    // ---- PRF (RFC 5246 5, RFC 2246 5) and SSL3 key derivation

    byte[] prf(byte[] secret, byte[] label, byte[] seed, int len) throws Exception {
        return prfWithSeed(secret, TlsUtil.concat(label, seed), len);
    }

    /** PRF output for a seed that already holds the label. */
    byte[] prfWithSeed(byte[] secret, byte[] seed, int len) throws Exception {
        if (isSsl3()) {
            byte[] out = new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5"), sha = MessageDigest.getInstance("SHA-1");
            for (int i = 0; out.length < len; i++) {
                byte[] letters = new byte[i + 1];
                Arrays.fill(letters, (byte) ('A' + i));
                out = TlsUtil.concat(out, md5.digest(TlsUtil.concat(secret, sha.digest(TlsUtil.concat(letters, secret, seed)))));
            }
            return Arrays.copyOf(out, len);
        }
        if (isTls12() || isTls13())
            return pHash(prfHashId == 2 ? "HmacSHA384" : "HmacSHA256", secret, seed, len);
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
            out = TlsUtil.concat(out, mac.doFinal(TlsUtil.concat(ai, seed)));
        }
        return Arrays.copyOf(out, len);
    }

    // ---- RSA key transport

    /** Sets the peer's (client) or our (server) ephemeral RSA key. */
    void setRsaKey(RsaPublicKey key) { rsaKey = key; }

    /** Encrypts the pre-master secret for the server and writes it to the message. */
    void writeEncryptedPreMaster(byte[] secret, NtlmWriter message) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, rsaKey != null ? rsaKey.toPublicKey() : peerCertificate.publicKey());
        byte[] enc = rsa.doFinal(secret);
        if (atLeastTls10()) message.writeShort(enc.length);
        message.writeRaw(enc);
    }

    /** Decrypts the client's pre-master secret; a bad block gives random bytes (RFC 5246 7.4.7.1). */
    byte[] decryptPreMaster(byte[] encrypted) throws Exception {
        PrivateKey key = rsaKey != null
                ? KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                new BigInteger(1, rsaKey.tlsModulus), new BigInteger(1, rsaKey.privateExponent)))
                : localCertificate.privateKey();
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
    byte[] sign(byte[] data) throws Exception {
        PrivateKey key = localCertificate.privateKey();
        if (isTls13()) {
            Signature sig = scheme(localSignatureScheme);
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
    boolean verifyCertificateVerify(byte[] data, byte[] signature, String hashName) throws Exception {
        if (isTls13()) {
            Signature sig = scheme(peerSignatureScheme);
            sig.initVerify(peerCertificate.publicKey());
            sig.update(data);
            return sig.verify(signature);
        }
        return verifyHashSignature(data, signature, hashName, false);
    }

    /** Checks the peer's signature of a hash (ServerKeyExchange); isPss for RSASSA-PSS. */
    boolean verifyHashSignature(byte[] hash, byte[] signature, String hashName, boolean isPss) throws Exception {
        PublicKey key = peerCertificate.publicKey();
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
            mask = TlsUtil.concat(mask, md.digest(TlsUtil.concat(hv, new byte[]{0, 0, (byte) (counter >> 8), (byte) counter})));
        for (int x = 0; x < db.length; x++) db[x] ^= mask[x];
        db[0] &= (byte) (0xff >>> (8 * emLen - emBits));
        int sep = db.length - hLen - 1;
        for (int x = 0; x < sep; x++) if (db[x] != 0) return false;
        if (db[sep] != 1) return false;
        byte[] salt = Arrays.copyOfRange(db, sep + 1, db.length);
        return MessageDigest.isEqual(hv, md.digest(TlsUtil.concat(new byte[8], mHash, salt)));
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
        byte[] alg = TlsUtil.concat(new byte[]{0x06, (byte) oid.length}, oid, new byte[]{0x05, 0x00});
        byte[] body = TlsUtil.concat(new byte[]{0x30, (byte) alg.length}, alg, new byte[]{0x04, (byte) hash.length}, hash);
        return TlsUtil.concat(new byte[]{0x30, (byte) body.length}, body);
    }

    private static byte[] sha2Oid(int last) {
        return new byte[]{0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, (byte) last};
    }

    /** The JDK signature of a TLS 1.3 signature scheme. */
    private static Signature scheme(int scheme) throws Exception {
        if (scheme == 2055) return Signature.getInstance("Ed25519");
        if (scheme == 2056) return Signature.getInstance("Ed448");
        String hash = TlsUtil.signatureSchemeHash(scheme);
        if (scheme >= 2052 && scheme <= 2059) {
            Signature sig = Signature.getInstance("RSASSA-PSS");
            String jdk = jdkHash(hash);
            sig.setParameter(new PSSParameterSpec(jdk, "MGF1", new MGF1ParameterSpec(jdk),
                    MessageDigest.getInstance(jdk).getDigestLength(), 1));
            return sig;
        }
        if (hash.isEmpty()) throw new SftpException(278, "Unsupported signature scheme " + TlsUtil.signatureSchemeName(scheme));
        return Signature.getInstance(hash + ((scheme & 0xff) == 3 ? "withECDSA" : "withRSA"));
    }
}
