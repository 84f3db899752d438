package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Random;
import javax.crypto.KeyAgreement;

/**
 * Entry points of the crypto code: hashes, MACs and ciphers come from the current crypto provider
 * (MetadataProvider2), random data, primes, signatures and key agreement from the JDK.
 */
public final class CryptoUtils {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Key sizes in bits that stand for the curves of setCurve: P-256, P-384, P-521, -, -, X25519, X448. */
    private static final int[] CURVE_BITS = {256, 384, 521, 0, 0, 255, 448};

    private CryptoUtils() {
    }

    // ---- random data ----

    public static byte[] randomBytes(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    public static void randomBytes(byte[] buffer) {
        RANDOM.nextBytes(buffer);
    }


    /** A random source: each write fills the array given with secure random bytes. */
    public static BinarySink getDefaultSink() {
        return new BinarySink() {
            @Override
            public void write(byte[] data) {
                RANDOM.nextBytes(data);
            }
        };
    }

    public static BinarySink createSink() {
        return getDefaultSink();
    }

    // ---- hashes ----

    /** The hash named (sha1, SHA256, md5, sha3_256, SHA512/224, md5sha1, ...) of the current provider. */
    public static HashAlgorithm getHashAlgorithm(String name) throws CommandException {
        return MetadataProvider2.getProvider().getView(name);
    }

    public static HashAlgorithm createHash(String name) throws CommandException {
        return getHashAlgorithm(name);
    }

    public static HashAlgorithm getHash(String name) throws CommandException {
        return getHashAlgorithm(name);
    }

    public static HashAlgorithm getDigest(String name) throws CommandException {
        return getHashAlgorithm(name);
    }


    /** The hash named from the alternative provider. */
    public static HashAlgorithm getPlatformHash(String name) throws CommandException {
        return createDigest(name, 3);
    }

    /** The hash named from the provider of the implementation: 1 current, 2 FIPS (emulated), 3 platform. */
    public static HashAlgorithm createDigest(String name, int implementation) throws CommandException {
        MetadataProvider2 p = implementation == 1 ? MetadataProvider2.getProvider() : MetadataProvider2.createProvider(implementation);
        return p.getView(name);
    }

    /** The finished value of a hash whose last data went in with digestPart. */
    public static byte[] finishDigest(HashAlgorithm h) {
        return h.finish();
    }

    public static byte[] finish(HashAlgorithm h) {
        return finishDigest(h);
    }

    public static byte[] digest(HashAlgorithm h) {
        return finishDigest(h);
    }


    /** Hash size in bits. */
    public static int getDigestSize(HashAlgorithm h) {
        return h.getDigestSize();
    }

    /** The hash named of data; MD4 (which the JDK lacks) is computed here. */
    public static byte[] digest(String name, byte[] data) throws CommandException {
        return StringUtil.sameAlgorithm(name, "MD4") ? md4(data) : getHashAlgorithm(name).digest(data);
    }

    /** MD4 (RFC 1320), as NTLM hashes passwords. */
    private static byte[] md4(byte[] data) {
        int n = ((data.length + 8) / 64 + 1) * 64;
        byte[] m = new byte[n];
        System.arraycopy(data, 0, m, 0, data.length);
        m[data.length] = (byte) 0x80;
        ByteUtils.putLong(Long.reverseBytes((long) data.length * 8), m, n - 8, 8);
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] s = {3, 7, 11, 19, 3, 5, 9, 13, 3, 9, 11, 15};
        int[] r3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
        for (int off = 0; off < n; off += 64) {
            int[] x = new int[16];
            for (int i = 0; i < 16; i++) {
                x[i] = Integer.reverseBytes((int) ByteUtils.getLong(m, off + 4 * i, 4));
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 48; i++) {
                int round = i / 16, k = round == 0 ? i : round == 1 ? (i % 4) * 4 + (i % 16) / 4 : r3[i % 16];
                int f = round == 0 ? (b & c) | (~b & d) : round == 1 ? (b & c) | (b & d) | (c & d) : b ^ c ^ d;
                int t = Integer.rotateLeft(a + f + x[k] + (round == 0 ? 0 : round == 1 ? 0x5a827999 : 0x6ed9eba1), s[round * 4 + i % 4]);
                a = d;
                d = c;
                c = b;
                b = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
            ByteUtils.putLong(Integer.reverseBytes(h[i]) & 0xFFFFFFFFL, out, 4 * i, 4);
        }
        return out;
    }

    /** Algorithm names compare ignoring case and separators. */
    public static boolean namesEqual(String a, String b) {
        return StringUtil.sameAlgorithm(a, b);
    }

    // ---- MACs ----

    /** An HMAC named like hmacsha256. */
    public static MacAlgorithm createMac(String name) throws CommandException {
        return createPrf(name);
    }

    public static Prf createPrf(String name) throws CommandException {
        return new Prf(name);
    }

    public static void setMacKey(MacAlgorithm mac, byte[] key) throws CommandException {
        mac.setKey(key);
    }

    public static void initKey(Prf prf, byte[] key) throws CommandException {
        setMacKey(prf, key);
    }

    public static byte[] finishMac(MacAlgorithm mac) throws CommandException {
        return mac.finish();
    }

    public static byte[] doFinal(Prf prf) throws CommandException {
        return finishMac(prf);
    }

    /** MAC size in bits. */
    public static int getMacSize(MacAlgorithm mac) {
        return mac.getMacSize();
    }

    public static int getMacLength(Prf prf) {
        return getMacSize(prf);
    }

    /** size bytes of PBKDF2 over the HMAC named, from password and salt. */
    public static byte[] hmac(int iterations, String macName, byte[] salt, byte[] password, int size) throws CommandException {
        return new Pbkdf2KeyGenerator().deriveKeyBytes(createPrf(macName), password, salt, iterations, size * 8);
    }

    // ---- ciphers ----

    /** The symmetric cipher named (aes, des, 3des, rc2, rc4, blowfish) of the current provider. */
    public static CipherEngine createCipher(String name) throws CommandException {
        return MetadataProvider2.getProvider().getIndexes(name);
    }

    /** Key size in bits; the codes 0 and 1 stand for 128 and 256 bits. */
    public static void setKeySize(CipherProvider c, int size) {
        c.setKeySize(size == 0 ? 128 : size == 1 ? 256 : size);
    }

    /** 1 CBC, 2 ECB, 3 OFB, 4 CFB. */
    public static void setMode(CipherProvider c, int mode) {
        c.setMode(mode);
    }

    /** 1 PKCS#7, other values none. */
    public static void setPadding(CipherProvider c, int padding) {
        c.setPadding(padding);
    }

    public static void setKey(CipherProvider c, byte[] key) throws CommandException {
        c.setKey(key);
    }

    // ---- asymmetric ----

    /** The key generation parameters of the asymmetric algorithm named (DSA, ECDH) of the current provider. */
    public static KeyGenParams createKeyGenParams(String name) throws CommandException {
        return MetadataProvider2.getProvider().getTable(name);
    }

    /** As createKeyGenParams; an empty name means ECDH. */
    public static KeyGenParams newKeyGenParams(String name) throws CommandException {
        return createKeyGenParams(StringUtil.isEmpty(name) ? "ECDH" : name);
    }

    /**
     * Selects the curve of ECDH parameters by its key size: 0 P-256, 1 P-384, 2 P-521 (256, 384
     * and 521 bits), 5 X25519 (255 bits), 6 X448 (448 bits).
     */
    public static void setCurve(KeyGenParams params, int curve) throws CommandException {
        if (curve < 0 || curve >= CURVE_BITS.length || CURVE_BITS[curve] == 0) {
            throw new CommandException("Unsupported curve " + curve + ".");
        }
        params.setKeySize(CURVE_BITS[curve]);
    }

    /** A new key pair (the client's or the server's side) of the parameters. */
    public static Object generateKeyPair(KeyGenParams params, boolean clientSide) throws CommandException {
        if (!(params instanceof KeyExchange)) {
            throw new CommandException("The algorithm does not create key pairs.");
        }
        return ((KeyExchange) params).createExchange(clientSide);
    }

    /** The ECDH (or X25519/X448) shared secret of our key pair and the peer's public key. */
    public static byte[] deriveSecret(EcKeyPair ours, EcKeyPair peer) throws Exception {
        java.security.PrivateKey key = ours.privateKey;
        KeyAgreement ka = KeyAgreement.getInstance("EC".equals(key.getAlgorithm()) ? "ECDH" : "XDH");
        ka.init(key);
        ka.doPhase(peer.publicKey, true);
        return ka.generateSecret();
    }

    public static byte[] agreeSecret(EcKeyPair ours, EcKeyPair peer) throws Exception {
        return deriveSecret(ours, peer);
    }

    /** Checks an RSA PKCS#1 v1.5 signature of data with the hash named. */
    public static boolean verifyRsaSignature(RsaPublicKey key, byte[] data, byte[] signature, String hash) throws Exception {
        Signature s = Signature.getInstance(hash.toUpperCase().replace("-", "") + "withRSA");
        s.initVerify(key.toPublicKey());
        s.update(data);
        return s.verify(signature);
    }

    /** The value as unsigned big-endian bytes, without a sign byte. */
    public static byte[] toUnsignedBytes(BigInteger v) {
        byte[] b = v.toByteArray();
        return b.length > 1 && b[0] == 0 ? StringUtil.subArray(b, 1, b.length - 1) : b;
    }

    /** A DSA or ECDSA signature as DER: SEQUENCE { INTEGER r, INTEGER s }. */
    public static byte[] encodeSignature(byte[] r, byte[] s) {
        byte[] ri = new BigInteger(1, r).toByteArray(), si = new BigInteger(1, s).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        derLength(out, ri.length + si.length + 2 + lengthSize(ri.length) + lengthSize(si.length));
        for (byte[] v : new byte[][] {ri, si}) {
            out.write(0x02);
            derLength(out, v.length);
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }

    private static int lengthSize(int len) {
        return len < 128 ? 1 : len < 256 ? 2 : 3;
    }

    private static void derLength(ByteArrayOutputStream out, int len) {
        if (len >= 256) {
            out.write(0x82);
            out.write(len >> 8);
        } else if (len >= 128) {
            out.write(0x81);
        }
        out.write(len & 0xFF);
    }

    /**
     * A probable prime p with min <= p <= max and p mod modulus == residue, or null when none is
     * found in 4 * (bits of max) tries.
     */
    public static BigInteger generatePrime(BigInteger min, BigInteger max, BigInteger residue, BigInteger modulus, Random random) {
        BigInteger span = max.subtract(min).divide(modulus);
        for (int i = 0; i < 4 * max.bitLength(); i++) {
            BigInteger k = new BigInteger(span.bitLength(), random);
            BigInteger p = min.divide(modulus).add(k).multiply(modulus).add(residue);
            if (p.compareTo(min) >= 0 && p.compareTo(max) <= 0 && p.isProbablePrime(64)) {
                return p;
            }
        }
        return null;
    }

    public static boolean isSupportedSize(SizeRange[] sizes, int bits) {
        return SizeRange.isLegal(sizes, bits);
    }

    /** Throws the error that names the legal key sizes. */
    public static void validateSizes(SizeRange[] sizes) throws CommandException {
        StringBuilder sb = new StringBuilder();
        for (SizeRange r : sizes) {
            sb.append(sb.length() > 0 ? ", " : "").append(r.min).append(r.max > r.min ? "-" + r.max + " step " + r.skip : "");
        }
        throw new CommandException("Key size not supported. Legal sizes in bits: " + sb + ".");
    }
}
