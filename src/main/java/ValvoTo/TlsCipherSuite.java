package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TLS cipher suite with the keys of one direction: the bulk cipher (AES-CBC, 3DES-CBC, AES-GCM
 * or ChaCha20-Poly1305 from the JDK), the MAC and the HKDF functions of TLS 1.3.
 * Key exchange kinds (keyExchangeKind()): 1 RSA, 6 DHE_RSA, 11 ECDHE_ECDSA, 12 ECDHE_RSA, 20 TLS 1.3.
 */
class TlsCipherSuite {
    /** SSL3 MAC pads: pad1 and pad2 for MD5 (48 bytes) and SHA-1 (40 bytes). */
    static final byte[] PAD1_MD5 = pad(0x36, 48), PAD1_SHA1 = pad(0x36, 40), PAD2_MD5 = pad(0x5c, 48), PAD2_SHA1 = pad(0x5c, 40);

    private static final int RSA = 1, DHE_RSA = 6, ECDHE_ECDSA = 11, ECDHE_RSA = 12, TLS13 = 20;
    // id, key exchange, cipher, key bytes, IV bytes (fixed part for AEAD), hash; the name follows
    private static final Object[][] SUITES = {
            {0x1301, TLS13, "AES-GCM", 16, 12, "SHA256", "TLS_AES_128_GCM_SHA256"},
            {0x1302, TLS13, "AES-GCM", 32, 12, "SHA384", "TLS_AES_256_GCM_SHA384"},
            {0x1303, TLS13, "CHACHA20", 32, 12, "SHA256", "TLS_CHACHA20_POLY1305_SHA256"},
            {0xC02B, ECDHE_ECDSA, "AES-GCM", 16, 4, "SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"},
            {0xC02C, ECDHE_ECDSA, "AES-GCM", 32, 4, "SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"},
            {0xC02F, ECDHE_RSA, "AES-GCM", 16, 4, "SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
            {0xC030, ECDHE_RSA, "AES-GCM", 32, 4, "SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"},
            {0x009E, DHE_RSA, "AES-GCM", 16, 4, "SHA256", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"},
            {0x009F, DHE_RSA, "AES-GCM", 32, 4, "SHA384", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"},
            {0xC023, ECDHE_ECDSA, "AES", 16, 16, "SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256"},
            {0xC024, ECDHE_ECDSA, "AES", 32, 16, "SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384"},
            {0xC027, ECDHE_RSA, "AES", 16, 16, "SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"},
            {0xC028, ECDHE_RSA, "AES", 32, 16, "SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"},
            {0xC009, ECDHE_ECDSA, "AES", 16, 16, "SHA1", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA"},
            {0xC00A, ECDHE_ECDSA, "AES", 32, 16, "SHA1", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA"},
            {0xC013, ECDHE_RSA, "AES", 16, 16, "SHA1", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"},
            {0xC014, ECDHE_RSA, "AES", 32, 16, "SHA1", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"},
            {0x0067, DHE_RSA, "AES", 16, 16, "SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256"},
            {0x006B, DHE_RSA, "AES", 32, 16, "SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256"},
            {0x0033, DHE_RSA, "AES", 16, 16, "SHA1", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"},
            {0x0039, DHE_RSA, "AES", 32, 16, "SHA1", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"},
            {0x009C, RSA, "AES-GCM", 16, 4, "SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256"},
            {0x009D, RSA, "AES-GCM", 32, 4, "SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384"},
            {0x003C, RSA, "AES", 16, 16, "SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256"},
            {0x003D, RSA, "AES", 32, 16, "SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256"},
            {0x002F, RSA, "AES", 16, 16, "SHA1", "TLS_RSA_WITH_AES_128_CBC_SHA"},
            {0x0035, RSA, "AES", 32, 16, "SHA1", "TLS_RSA_WITH_AES_256_CBC_SHA"},
            {0x000A, RSA, "DESede", 24, 8, "SHA1", "TLS_RSA_WITH_3DES_EDE_CBC_SHA"}};

    private final Object[] row;
    private byte[] key = Bytes.EMPTY, iv = Bytes.EMPTY, macKey = Bytes.EMPTY;
    private byte[] nonce, aad, tag;
    private Cipher cipher;
    private boolean encrypt;

    TlsCipherSuite(int id) {
        row = find(id);
        if (row == null) throw new SftpException(278, "Unsupported cipher suite " + nameOf(id));
    }

    private static byte[] pad(int v, int n) {
        byte[] p = new byte[n];
        Arrays.fill(p, (byte) v);
        return p;
    }

    private static Object[] find(int id) {
        for (Object[] r : SUITES) if ((Integer) r[0] == id) return r;
        return null;
    }

    // ---- suite lists

    /** The name of a suite id. */
    static String nameOf(int id) {
        Object[] r = find(id & 0xffff);
        return r != null ? (String) r[6] : "Unknown (0x" + Integer.toHexString(id & 0xffff) + ")";
    }

    /** True when a suite uses elliptic curve key exchange. */
    static boolean isEcSuite(int id) {
        Object[] r = find(id & 0xffff);
        return r != null && ((Integer) r[1] == ECDHE_ECDSA || (Integer) r[1] == ECDHE_RSA);
    }

    /** True when one of the suites uses elliptic curve key exchange. */
    static boolean anyEcSuite(int[] ids) {
        for (int id : ids) if (isEcSuite(id)) return true;
        return false;
    }

    private static boolean allowed(Object[] r, String filter, int maxVersion, boolean fips) {
        String name = (String) r[6];
        boolean tls12Only = !"SHA1".equals(r[5]);
        if ((Integer) r[1] == TLS13 ? maxVersion < 772 : tls12Only && maxVersion < 771) return false;
        if (fips && "CHACHA20".equals(r[2])) return false;
        if (filter == null || filter.trim().equals("*") || filter.trim().isEmpty()) return true;
        for (String f : StringUtil.split(filter, ",", true, false))
            if (f.equalsIgnoreCase(name) || f.equalsIgnoreCase(name.substring(4))) return true;
        return false;
    }

    /**
     * The suites a client offers, best first: TLS 1.3 suites when version is 772 and TLS 1.3 is
     * enabled, the others when a version below TLS 1.3 is enabled.
     */
    static int[] clientSuites(String filter, int version, boolean allowWeakDh, int enabledProtocols, boolean fips) {
        boolean only13 = (enabledProtocols & 0xfff) == 0;
        int[] out = new int[SUITES.length];
        int n = 0;
        for (Object[] r : SUITES) {
            boolean is13 = (Integer) r[1] == TLS13;
            if (is13 && (enabledProtocols & 0x3000) == 0 || !is13 && only13) continue;
            if (allowed(r, filter, is13 ? version : Math.min(version, 771), fips)) out[n++] = (Integer) r[0];
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * The server's choice among the client's suites: the first one that we support, that the
     * filter and version allow and that our certificate's key and the shared groups can serve.
     */
    static TlsCipherSuite selectServerSuite(int[] offered, HostKey cert, Vector groups, String filter, boolean clientAuth,
                            boolean allowWeakDh, boolean tls13, short maxVersion) {
        int keyAlg = cert == null ? 0 : cert.keyAlgorithm();
        for (int id : offered) {
            Object[] r = find(id);
            if (r == null || ((Integer) r[1] == TLS13) != tls13 || !allowed(r, filter, tls13 ? 772 : maxVersion, Bytes.bu))
                continue;
            int kx = (Integer) r[1];
            if (kx == ECDHE_ECDSA ? keyAlg != 3 : kx != TLS13 && keyAlg != 1) continue;
            if ((kx == ECDHE_ECDSA || kx == ECDHE_RSA) && (groups == null || groups.isEmpty())) continue;
            return new TlsCipherSuite(id);
        }
        return null;
    }

    // ---- TLS 1.3 key schedule (RFC 5869, RFC 8446 7.1)

    private static byte[] hmac(String alg, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[mac.getMacLength()] : key, alg));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new SftpException(e);
        }
    }

    /** HKDF-Extract(salt, ikm) with the HMAC named. */
    static byte[] hkdfExtract(String hmac, byte[] salt, byte[] ikm) {
        return hmac(hmac, salt, ikm);
    }

    /** Derive-Secret: HKDF-Expand-Label with the hash length. */
    static byte[] deriveSecret(String hmac, byte[] secret, byte[] label, byte[] context, byte[] prefix) {
        return hkdfExpandLabel(hmac, secret, label, context, hmac(hmac, secret, Bytes.EMPTY).length, prefix);
    }

    /** HKDF-Expand-Label(secret, prefix + label, context, length). */
    static byte[] hkdfExpandLabel(String hmac, byte[] secret, byte[] label, byte[] context, int length, byte[] prefix) {
        NtlmWriter info = new NtlmWriter();
        info.writeShort(length);
        info.writeByte(prefix.length + label.length);
        info.writeRaw(prefix);
        info.writeRaw(label);
        info.writeByte(context.length);
        info.writeRaw(context);
        byte[] infoBytes = info.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = Bytes.EMPTY;
        for (int i = 1; out.size() < length; i++) {
            t = hmac(hmac, secret, TlsUtil.concat(t, infoBytes, new byte[]{(byte) i}));
            out.write(t, 0, t.length);
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    // ---- properties

    /** The bulk cipher's name. */
    String cipherName() {
        String n = (String) row[2];
        return n.equals("CHACHA20") ? "CHACHA20-POLY1305" : n.equals("DESede") ? "3DES" : n.replace("AES", "AES" + keyLength() * 8);
    }
    /** Key length in bytes. */
    int keyLength() { return (Integer) row[3]; }
    /** Final key length of an export suite; the key length here. */
    int finalKeyLength() { return keyLength(); }
    /** IV length: the block for CBC, the fixed (implicit) part for AEAD. */
    int ivLength() { return (Integer) row[4]; }
    /** Hash length in bytes. */
    int hashLength() { return new HashAlgorithm(hashName()).getDigestSize() / 8; }
    /** Key exchange kind. */
    int keyExchangeKind() { return (Integer) row[1]; }
    String keyExchangeName() {
        switch (keyExchangeKind()) {
            case RSA: return "RSA";
            case DHE_RSA: return "DHE_RSA";
            case ECDHE_ECDSA: return "ECDHE_ECDSA";
            case ECDHE_RSA: return "ECDHE_RSA";
            default: return "TLS1.3";
        }
    }
    byte[] getKey() { return key; }
    byte[] getIv() { return iv; }
    /** AEAD tag length. */
    int tagLength() { return 16; }
    byte[] getMacKey() { return macKey; }
    /** True for a stream cipher (no padding, no IV); none of the suites here. */
    boolean isStreamCipher() { return false; }
    /** True for an AEAD cipher. */
    boolean isAead() { return !row[2].equals("AES") && !row[2].equals("DESede"); }
    byte[] macPad1() { return "MD5".equals(hashName()) ? PAD1_MD5 : PAD1_SHA1; }
    byte[] macPad2() { return "MD5".equals(hashName()) ? PAD2_MD5 : PAD2_SHA1; }
    /** The suite's hash (MAC hash; PRF hash of TLS 1.3). */
    String hashName() { return (String) row[5]; }
    /** The HMAC of the TLS 1.3 key schedule. */
    String hmacName() { return "Hmac" + hashName(); }
    String getName() { return (String) row[6]; }
    int getId() { return (Integer) row[0]; }
    /** True for anonymous key exchange; none here. */
    boolean isAnonymous() { return false; }
    /** True when the server's key exchange is signed with RSA. */
    boolean isRsaSigned() { return keyExchangeKind() == RSA || keyExchangeKind() == DHE_RSA || keyExchangeKind() == ECDHE_RSA; }
    /** True for an export suite; none here. */
    boolean isExport() { return false; }
    /** True for elliptic curve key exchange. */
    boolean isEcKeyExchange() { return keyExchangeKind() == ECDHE_ECDSA || keyExchangeKind() == ECDHE_RSA; }
    /** True for fixed ECDH (the key of the certificate); none here. */
    boolean isFixedEcdh() { return false; }
    /** Length of Finished verify data. */
    int verifyDataLength() { return 12; }

    @Override
    public String toString() { return getName(); }

    // ---- keys and record protection

    void setKey(byte[] key, byte[] iv) {
        this.key = key;
        if (iv != null && iv.length > 0) this.iv = iv;
    }

    void setIv(byte[] iv) { this.iv = iv; }

    void setMacKey(byte[] macKey) { this.macKey = macKey; }

    /** Readies the cipher for one direction; a CBC cipher keeps its chaining state from here on. */
    void init(boolean encrypt) {
        this.encrypt = encrypt;
        cipher = null;
        if (isAead()) return;
        try {
            String alg = (String) row[2];
            cipher = Cipher.getInstance(alg + "/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg),
                    new IvParameterSpec(iv));
        } catch (Exception e) {
            throw new SftpException(e);
        }
    }

    /** Sets the nonce, additional data and (for decryption) the tag of the next AEAD record. */
    void setAeadParameters(byte[] nonce, byte[] aad, byte[] tag) {
        this.nonce = nonce;
        this.aad = aad;
        this.tag = tag;
    }

    private Cipher aead(int mode) throws Exception {
        boolean chacha = row[2].equals("CHACHA20");
        Cipher ci = Cipher.getInstance(chacha ? "ChaCha20-Poly1305" : "AES/GCM/NoPadding");
        ci.init(mode, new SecretKeySpec(key, chacha ? "ChaCha20" : "AES"),
                chacha ? new IvParameterSpec(nonce) : new GCMParameterSpec(tagLength() * 8, nonce));
        ci.updateAAD(aad);
        return ci;
    }

    /** Encrypts: CBC data (a whole number of blocks), or AEAD plaintext to ciphertext and tag. */
    byte[] encryptRecord(byte[] data) throws Exception {
        if (isAead()) return aead(Cipher.ENCRYPT_MODE).doFinal(data);
        return cipher.update(data);
    }

    /** Decrypts: CBC data, or AEAD ciphertext with the tag given to setAeadParameters(). */
    byte[] decryptRecord(byte[] data) throws Exception {
        if (isAead()) return aead(Cipher.DECRYPT_MODE).doFinal(TlsUtil.concat(data, tag));
        if (data.length == 0 || data.length % ivLength() != 0)
            throw new SftpException(286, "Encrypted record is not a whole number of blocks.");
        return cipher.update(data);
    }

    /** HMAC of data with the MAC key (record MAC; TLS 1.3 Finished). */
    byte[] computeMac(byte[] data) {
        return hmac("Hmac" + hashName(), macKey, data);
    }
}
