/*
 * Appends two upper-case hex digits for each of the first len bytes.
 */
package ValvoTo;

/**
 * Writes bytes as upper-case hexadecimal text.
 */
class HexFormatter {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexFormatter() {
    }

    static void appendHex(byte[] b, int len, ByteBuilder out) {
        for (int i = 0; i < len; i++) {
            // The mask removes sign extension: byte -81 shifts to -6, and -6 & 15 is 10, giving
            // 'A'.
            out.append(DIGITS[(b[i] >> 4) & 15]);
            out.append(DIGITS[b[i] & 15]);
        }
    }
}
