package ValvoTo;

import java.util.Arrays;

public class ByteArrays {
    /** A copy of len bytes of data from off. */
    public static byte[] slice(byte[] data, int off, int len) {
        return Arrays.copyOfRange(data, off, off + len);
    }
}
