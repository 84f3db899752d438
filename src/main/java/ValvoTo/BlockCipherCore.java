/*
 * Encrypts or decrypts one 8-byte block in place with XTEA. expandKey fills the four-word schedule
 * that both block functions index, and decryption undoes encryption only when both are given the
 * same round count.
 */
package ValvoTo;

/** XTEA on one 8-byte block (two big-endian words) with a 128-bit key. */
public class BlockCipherCore {
    private static final int DELTA = 0x9E3779B9;

    /** Loads the first 16 key bytes as four big-endian words. */
    public static void expandKey(byte[] key, int[] schedule) {
        // Only the first 16 bytes are used; a longer key is accepted and the rest is ignored.
        if (key == null || key.length < 16) throw new SftpException(101, "XTEA needs a 16-byte key.");
        for (int i = 0; i < 4; i++) schedule[i] = (int) ByteConverter.toLong(key, 4 * i, 4);
    }

    public static void encryptBlock(byte[] b, int[] k, int rounds) {
        int v0 = (int) ByteConverter.toLong(b, 0, 4), v1 = (int) ByteConverter.toLong(b, 4, 4), sum = 0;
        for (int i = 0; i < rounds; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        }
        put(b, v0, v1);
    }

    public static void decryptBlock(byte[] b, int[] k, int rounds) {
        // The sum starts where encryption's ended, rounds times DELTA with int wrap-around, so the
        // rounds run backwards with the same key words.
        int v0 = (int) ByteConverter.toLong(b, 0, 4), v1 = (int) ByteConverter.toLong(b, 4, 4), sum = DELTA * rounds;
        for (int i = 0; i < rounds; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
        }
        put(b, v0, v1);
    }

    /**
     * Stores both words back big-endian over the input bytes.
     */
    private static void put(byte[] b, int v0, int v1) {
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (v0 >>> (24 - 8 * i));
            b[4 + i] = (byte) (v1 >>> (24 - 8 * i));
        }
    }
}
