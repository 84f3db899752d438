/*
 * Converts between bytes and chars or Strings with one java.nio Charset, resolved once in the
 * constructor. The overloads without offset and length cover the whole array. The char[] and
 * byte[] variants return the buffer's backing array when it fits exactly, and a trimmed copy
 * otherwise.
 */
package ValvoTo;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Charset based string encoding and decoding helper
 */
public class CharsetCodec {

    public static final CharsetCodec UTF8 = new CharsetCodec("UTF-8");
    public static final CharsetCodec UTF8_ALT = new CharsetCodec("UTF-8");
    public static final CharsetCodec UTF8_DEFAULT = new CharsetCodec("UTF-8");
    public static final CharsetCodec ASCII = new CharsetCodec("ASCII");
    public static final CharsetCodec SHIFT_JIS = new CharsetCodec("Shift_JIS");

    private Charset charset;

    public CharsetCodec(String charsetName) {
        charset = lookupCharset(charsetName);
    }

    /**
     * A null or empty name falls back to UTF-8 through defaultIfEmpty. An unknown or illegal name
     * makes Charset.forName throw, and the JVM default charset is used instead, so constructing a
     * codec does not fail on a bad name.
     */
    public static Charset lookupCharset(String charsetName) {
        Charset charset;

        try {
            charset = Charset.forName(OsUtils.defaultIfEmpty(charsetName, "UTF-8"));
        } catch (Exception e) {
            charset = Charset.defaultCharset();
        }

        return charset;
    }

    public char[] decodeToChars(byte[] bytes) {
        return decodeToChars(bytes, 0, bytes.length);
    }

    public char[] decodeToChars(byte[] bytes, int offset, int length) {
        final CharBuffer decoded = charset.decode(
            ByteBuffer.wrap(bytes, offset, length));
        // The backing array is handed out only when it starts at offset 0 and holds exactly the
        // decoded chars. Otherwise the chars are copied into an array of exactly length() chars.
        if (decoded.arrayOffset() == 0 && decoded.capacity() == decoded.length()) {
            return decoded.array();
        } else {
            final char[] target = new char[decoded.length()];
            decoded.get(target, 0, target.length);
            return target;
        }
    }

    public String decodeToString(byte[] bytes) {
        return decodeToString(bytes, 0, bytes.length);
    }

    public String decodeToString(byte[] bytes, int offset, int length) {
        return charset.decode(ByteBuffer.wrap(bytes, offset, length)).toString();
    }

    public byte[] encodeChars(char[] chars) {
        return encodeChars(chars, 0, chars.length);
    }

    public byte[] encodeChars(char[] chars, int offset, int length) {
        final ByteBuffer encoded = charset.encode(CharBuffer.wrap(chars, offset, length));
        if (encoded.arrayOffset() == 0 && encoded.capacity() == encoded.remaining()) {
            return encoded.array();
        }
        // the backing array may be larger than the encoded bytes
        final byte[] target = new byte[encoded.remaining()];
        encoded.get(target, 0, target.length);
        return target;
    }

    public byte[] encodeString(String s) {
        try {
            // The name comes from an already resolved Charset, so the empty array is returned only
            // if getBytes rejects that name.
            return s.getBytes(charset.name());
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    @Override
    public String toString() {
        return charset.name();
    }
}
