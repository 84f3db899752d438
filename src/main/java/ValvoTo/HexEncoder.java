/*
 * A static wrapper passing the bytes and case choice to StringUtil.toHex.
 */
package ValvoTo;

/** Hex text of bytes. */
final class HexEncoder {
    private HexEncoder() {
    }

    public static String encode(byte[] data, boolean upperCase) {
        return StringUtil.toHex(data, upperCase);
    }
}
