/*
 * Converts between strings and UTF-8 bytes; null input gives an empty array or an empty string
 * instead of an exception.
 */
package ValvoTo;

import java.nio.charset.StandardCharsets;

/** UTF-8 text to bytes and back. */
final class TextCodec {
    private TextCodec() {
    }

    public static byte[] encode(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }
}
