package ValvoTo;

import java.math.BigInteger;

/**
 * The bcrypt hash of OpenSSH's bcrypt_pbkdf: Blowfish with the expensive key schedule keyed by
 * the SHA-512 of the password and of the salt, encrypting "OxychromaticBlowfishSwatDynamite" 64
 * times. The initial Blowfish state (18 P words, 4 x 256 S words) is the fraction of pi in hex,
 * computed once with Machin's formula.
 */
final class BcryptHash {
    private static final int[] PI_WORDS = piWords(18 + 1024);
    private static final byte[] MAGIC = "OxychromaticBlowfishSwatDynamite".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    private final int[] subkeys = new int[18];
    private final int[][] sboxes = new int[4][256];
    private int pos;

    private BcryptHash() {
        System.arraycopy(PI_WORDS, 0, subkeys, 0, 18);
        for (int i = 0; i < 4; i++) System.arraycopy(PI_WORDS, 18 + 256 * i, sboxes[i], 0, 256);
    }

    /** out (32 bytes) = bcrypt_hash(sha2pass, sha2salt). */
    static void hash(byte[] sha2pass, byte[] sha2salt, byte[] out) {
        BcryptHash b = new BcryptHash();
        b.expand(sha2salt, sha2pass);
        for (int i = 0; i < 64; i++) {
            b.expand(null, sha2salt);
            b.expand(null, sha2pass);
        }
        int[] c = new int[8];
        b.pos = 0;
        for (int i = 0; i < 8; i++) c[i] = b.word(MAGIC);
        for (int i = 0; i < 64; i++)
            for (int j = 0; j < 8; j += 2) b.encipher(c, j);
        for (int i = 0; i < 8; i++) {
            out[4 * i] = (byte) c[i];
            out[4 * i + 1] = (byte) (c[i] >>> 8);
            out[4 * i + 2] = (byte) (c[i] >>> 16);
            out[4 * i + 3] = (byte) (c[i] >>> 24);
        }
    }

    /** Blowfish_expandstate (data given) or Blowfish_expand0state (data null). */
    private void expand(byte[] data, byte[] key) {
        pos = 0;
        for (int i = 0; i < 18; i++) subkeys[i] ^= word(key);
        pos = 0;
        int[] lr = new int[2];
        for (int i = 0; i < 18 + 1024; i += 2) {
            if (data != null) {
                lr[0] ^= word(data);
                lr[1] ^= word(data);
            }
            encipher(lr, 0);
            if (i < 18) {
                subkeys[i] = lr[0];
                subkeys[i + 1] = lr[1];
            } else {
                int k = i - 18;
                sboxes[k >> 8][k & 255] = lr[0];
                sboxes[k >> 8][(k & 255) + 1] = lr[1];
            }
        }
    }

    /** The next 4 bytes of data (cyclically) as a big-endian word. */
    private int word(byte[] data) {
        int w = 0;
        for (int i = 0; i < 4; i++) {
            if (pos >= data.length) pos = 0;
            w = (w << 8) | (data[pos++] & 0xff);
        }
        return w;
    }

    private int feistel(int x) {
        return ((sboxes[0][x >>> 24] + sboxes[1][(x >>> 16) & 255]) ^ sboxes[2][(x >>> 8) & 255]) + sboxes[3][x & 255];
    }

    private void encipher(int[] d, int off) {
        int l = d[off] ^ subkeys[0], r = d[off + 1];
        for (int i = 1; i <= 16; i += 2) {
            r ^= feistel(l) ^ subkeys[i];
            l ^= feistel(r) ^ subkeys[i + 1];
        }
        d[off] = r ^ subkeys[17];
        d[off + 1] = l;
    }

    /** The first n 32-bit words of the fraction of pi (pi = 16 atan 1/5 - 4 atan 1/239). */
    private static int[] piWords(int n) {
        int bits = 32 * n + 64;
        BigInteger pi = atanInv(5, bits).shiftLeft(4).subtract(atanInv(239, bits).shiftLeft(2));
        BigInteger frac = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
        int[] w = new int[n];
        for (int i = 0; i < n; i++) w[i] = frac.shiftRight(32 * (n - 1 - i)).intValue();
        return w;
    }

    /** atan(1/x) scaled by 2^bits. */
    private static BigInteger atanInv(int x, int bits) {
        BigInteger x2 = BigInteger.valueOf((long) x * x);
        BigInteger term = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x));
        BigInteger sum = term;
        for (int k = 1; term.signum() != 0; k++) {
            term = term.divide(x2);
            BigInteger t = term.divide(BigInteger.valueOf(2L * k + 1));
            sum = (k & 1) == 1 ? sum.subtract(t) : sum.add(t);
        }
        return sum;
    }
}
