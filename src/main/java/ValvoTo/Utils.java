package ValvoTo;

import java.io.File;

public class Utils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Writes the lower-case hex form of len bytes of data into out. */
    public static void hexEncode(byte[] data, int len, ByteString out) {
        char[] c = new char[len * 2];
        for (int i = 0; i < len; i++) {
            c[2 * i] = HEX[(data[i] >> 4) & 15];
            c[2 * i + 1] = HEX[data[i] & 15];
        }
        out.setString(new String(c));
    }

    /** Writes the bytes of hex text into out; characters other than hex digits are skipped. */
    public static void hexDecode(String hex, ByteString out) {
        byte[] b = new byte[hex.length() / 2];
        int n = 0, hi = -1;
        for (int i = 0; i < hex.length(); i++) {
            int d = Character.digit(hex.charAt(i), 16);
            if (d < 0) continue;
            if (hi < 0) hi = d;
            else {
                b[n++] = (byte) (hi << 4 | d);
                hi = -1;
            }
        }
        out.copyFrom(b, n);
    }

    public static long fileLength(String path) {
        File f = new File(path);
        if (!f.isFile()) throw new SftpException(104, "File not found: " + path);
        return f.length();
    }
}
