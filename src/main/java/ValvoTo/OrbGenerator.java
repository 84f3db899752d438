package ValvoTo;

/** The RC4 key stream, seeded with a key. */
public class OrbGenerator implements KeyStream {
    private int[] s;
    private int i, j;

    public void setSeed(byte[] key) {
        if (key == null || key.length == 0) throw new SftpException(105, "The RC4 key must not be empty.");
        s = new int[256];
        for (int k = 0; k < 256; k++) s[k] = k;
        for (int k = 0, m = 0; k < 256; k++) {
            m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
            int t = s[k]; s[k] = s[m]; s[m] = t;
        }
        i = j = 0;
    }

    /** The current state array (256 entries), null before setSeed. */
    public int[] getState() { return s == null ? null : s.clone(); }

    public void fillBytes(byte[] out) {
        if (s == null) throw new SftpException(105, "The RC4 generator has no seed.");
        for (int k = 0; k < out.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] = (byte) s[(s[i] + s[j]) & 0xff];
        }
    }

    @Override
    public void nextBytes(byte[] out) { fillBytes(out); }
}
