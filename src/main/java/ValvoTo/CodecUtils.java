package ValvoTo;

import java.security.SecureRandom;
import java.util.Base64;

public class CodecUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Writes in into out: encoding 0 as is, 1 as base64, 2 as hex. */
    public static void encode(ByteAccumulator in, int encoding, ByteAccumulator out) {
        byte[] b = in.toBytes();
        switch (encoding) {
            case 0: out.setBytes(b); break;
            case 1: out.setString(Base64.getEncoder().encodeToString(b)); break;
            case 2: Utils.hexEncode(b, b.length, out); break;
            default: throw new SftpException(101, "Unsupported output encoding " + encoding + ".");
        }
    }

    /** Sets out to n random bytes. */
    public static void fillRandom(LoadState out, int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        out.setBytes(b);
    }

    public static void copyBytes(byte[] data, int n, LoadState out) {
        out.setBytes(java.util.Arrays.copyOf(data, n));
    }

    /** Big-endian int from len (at most 4) bytes at off. */
    public static int toInt(byte[] data, int off, int len) {
        return (int) ByteConverter.toLong(data, off, Math.min(len, 4));
    }
}
