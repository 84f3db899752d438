package ValvoTo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A word generator: the words given to addWords seed a SHA-256 state, and nextWord returns the
 * words of SHA-256(seed || counter) blocks in turn.
 */
public class BlockHashBase {
    private byte[] seed = new byte[32];
    private long counter;
    private final int[] words = new int[8];
    private int next = 8;

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new SftpException(e);
        }
    }

    /** Mixes the words into the seed and restarts the output. */
    public void addWords(int[] add) {
        MessageDigest md = sha256();
        md.update(seed);
        for (int w : add) md.update(new byte[] { (byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w });
        seed = md.digest();
        counter = 0;
        next = 8;
    }

    public int nextWord() {
        if (next == 8) {
            MessageDigest md = sha256();
            md.update(seed);
            for (int k = 7; k >= 0; k--) md.update((byte) (counter >>> (8 * k)));
            counter++;
            byte[] h = md.digest();
            for (int k = 0; k < 8; k++) words[k] = (int) ByteConverter.toLong(h, 4 * k, 4);
            next = 0;
        }
        return words[next++];
    }

    public int nextInt() { return nextWord(); }
}
