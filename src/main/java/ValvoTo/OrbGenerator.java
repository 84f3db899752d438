/*
 * Produces an RC4 key stream: setSeed builds the 256-entry permutation from the key and resets
 * both indices, then each fillBytes or nextBytes call continues the same stream. setSeed must come
 * first, and each output depends on every byte drawn before it.
 */
package ValvoTo;

/** The RC4 key stream, seeded with a key. */
public class OrbGenerator implements KeyStream {
    private int[] state;
    private int stepIndex, mixIndex;

    public void setSeed(byte[] key) {
        if (key == null || key.length == 0) throw new SftpException(105, "The RC4 key must not be empty.");
        state = new int[256];
        for (int k = 0; k < 256; k++) state[k] = k;
        for (int k = 0, m = 0; k < 256; k++) {
            // Key bytes repeat cyclically and are read unsigned, and & 0xff keeps the index within
            // 0..255.
            m = (m + state[k] + (key[k % key.length] & 0xff)) & 0xff;
            int t = state[k]; state[k] = state[m]; state[m] = t;
        }
        // Reseeding restarts the stream from its first byte.
        stepIndex = mixIndex = 0;
    }

    /** The current state array (256 entries), null before setSeed. */
    public int[] getState() { return state == null ? null : state.clone(); }

    public void fillBytes(byte[] out) {
        if (state == null) throw new SftpException(105, "The RC4 generator has no seed.");
        for (int k = 0; k < out.length; k++) {
            stepIndex = (stepIndex + 1) & 0xff;
            mixIndex = (mixIndex + state[stepIndex]) & 0xff;
            int t = state[stepIndex]; state[stepIndex] = state[mixIndex]; state[mixIndex] = t;
            // Each output byte is the permutation entry at the sum of the two entries just
            // swapped.
            out[k] = (byte) state[(state[stepIndex] + state[mixIndex]) & 0xff];
        }
    }

    @Override
    public void nextBytes(byte[] out) { fillBytes(out); }
}
