package ValvoTo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Text, byte-array, hex, base64 and PEM helpers shared by the protocol code.
 */
public final class StringUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtil() {
    }

    // ---- emptiness and comparison ----

    public static boolean isEmpty(String s) {
        return OsUtils.isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return OsUtils.isNullOrEmpty(s);
    }

    public static boolean isBlank(String s) {
        return OsUtils.isBlank(s);
    }



    /** Null-safe, ignoring case. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }

    /** Names (functions, columns, aliases) compare ignoring case. */
    public static boolean sameText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean areEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }


    /** Algorithm names compare ignoring case, '-', '_' and '/', so "SHA-256" matches "sha256". */
    public static boolean sameAlgorithm(String a, String b) {
        return a != null && b != null && algorithmKey(a).equals(algorithmKey(b));
    }

    private static String algorithmKey(String s) {
        return s.replaceAll("[-_/ ]", "").toUpperCase(Locale.ROOT);
    }

    /** True when the array holds value, ignoring case. */
    public static boolean contains(String[] values, String value) {
        if (values != null) {
            for (String v : values) {
                if (equalsIgnoreCase(v, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Map keys and lookups use the lower-case form. */
    public static String normalize(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /** True when the option flag is on. */
    public static boolean isEnabled(boolean flag) {
        return flag;
    }

    // ---- splitting and joining ----

    public static String[] split(String s, String delim) {
        return split(s, delim, false, false);
    }

    public static String[] split(String s, String delim, boolean trim) {
        return split(s, delim, trim, false);
    }

    /** Splits at each occurrence of delim; trim trims the parts, keepEmpty keeps empty parts. */
    public static String[] split(String s, String delim, boolean trim, boolean keepEmpty) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return new String[0];
        }
        int start = 0;
        while (true) {
            int end = delim.isEmpty() ? -1 : s.indexOf(delim, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (trim) {
                part = part.trim();
            }
            if (keepEmpty || !part.isEmpty()) {
                out.add(part);
            }
            if (end < 0) {
                return out.toArray(new String[0]);
            }
            start = end + delim.length();
        }
    }


    public static String[] tokenize(String s, String delim, boolean trim) {
        return split(s, delim, trim, false);
    }

    public static String[] tokenize(String s, String delim, boolean trim, boolean keepEmpty) {
        return split(s, delim, trim, keepEmpty);
    }

    /** File masks such as "*.txt,*.csv" split at the mask delimiter. */
    public static String[] splitMasks(String masks, String delim, boolean trim) {
        return split(masks, delim, trim, false);
    }

    /** A path split into its names; empty names ("a//b", a leading separator) are dropped. */
    public static String[] splitPath(String path, String separator) {
        return split(path, separator, false, false);
    }

    public static String join(String[] parts, String sep) {
        return parts == null ? "" : String.join(sep, parts);
    }

    // ---- numbers ----

    public static long parseLong(String s) {
        return parseLong(s, 10);
    }

    public static long parseLong(String s, int radix) {
        return Long.parseLong(s.trim(), radix);
    }

    public static long parseHex(String s) {
        return parseHexLong(s);
    }

    public static long parseHexLong(String s) {
        return Long.parseUnsignedLong(s.trim(), 16);
    }

    /** The integer value of v (a number or its text), or 0 when v is empty or not a number. */
    public static int toIntOrZero(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : OsUtils.parseInt(v == null ? null : v.toString(), 0);
    }

    /** Big-endian 32-bit integer at offset. */
    public static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
                | (b[offset + 3] & 0xFF);
    }

    public static int toInt(byte[] b, int offset) {
        return readInt(b, offset);
    }

    public static int getInt32(byte[] b, int offset) {
        return readInt(b, offset);
    }

    /** Seconds since 1970 (the unit of SSH certificate validity times). */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A new unique identifier. */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- text and bytes ----

    /** UTF-8 bytes of s (empty for null). */
    public static byte[] toBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String s) {
        return toBytes(s);
    }


    public static byte[] toAsciiBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
    }


    /** UTF-8 text of the bytes (empty for null). */
    public static String bytesToString(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] b, String charset) {
        return b == null ? "" : new String(b, Charset.forName(charset));
    }

    public static String decodeText(byte[] b) {
        return bytesToString(b);
    }

    public static String decodeText(byte[] b, String charset) {
        return bytesToString(b, charset);
    }

    public static String decodeUtf8(byte[] b) {
        return bytesToString(b);
    }

    public static String fromBytes(byte[] b) {
        return bytesToString(b);
    }

    public static String toText(byte[] b) {
        return bytesToString(b);
    }



    /** Each byte as one character (ISO-8859-1). */
    public static String decodeRaw(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String toAsciiString(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.US_ASCII);
    }

    /** Text of a byte array (as single-byte characters), a char array, or any other value. */
    public static String asString(Object o) {
        if (o instanceof byte[]) {
            return decodeRaw((byte[]) o);
        }
        if (o instanceof char[]) {
            return new String((char[]) o);
        }
        return o == null ? "" : o.toString();
    }


    /** Settings held as bytes (path encoding, newline) are read and written as their text. */
    public static byte[] parseBytes(String s) {
        return toBytes(s);
    }

    public static String formatBytes(byte[] b) {
        return bytesToString(b);
    }

    public static byte[] stringToEol(String s) {
        return parseBytes(s);
    }

    public static String eolToString(byte[] b) {
        return formatBytes(b);
    }

    /** The text of a row group, as its own toString gives it. */
    public static String rowGroupToText(Object group) {
        return group == null ? "" : group.toString();
    }

    // ---- byte arrays ----

    public static byte[] cloneBytes(byte[] b) {
        return b == null ? null : b.clone();
    }


    /** length bytes from offset. */
    public static byte[] subArray(byte[] b, int offset, int length) {
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    public static byte[] copyRange(byte[] b, int offset, int length) {
        return subArray(b, offset, length);
    }


    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }


    /** Packs the low bits of each byte into a continuous big-endian bit stream. */
    public static byte[] regroupBits(int bits, byte[] data) {
        byte[] out = new byte[(data.length * bits + 7) / 8];
        int pos = 0;
        for (byte v : data) {
            for (int i = bits - 1; i >= 0; i--, pos++) {
                if (((v >> i) & 1) != 0) {
                    out[pos / 8] |= (byte) (0x80 >> (pos % 8));
                }
            }
        }
        return out;
    }

    // ---- hex ----

    /** Upper-case hex digits of the bytes. */
    public static String toHex(byte[] b) {
        return toHex(b, true);
    }

    public static String toHex(byte[] b, boolean upperCase) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            sb.append(HEX[(v >> 4) & 15]).append(HEX[v & 15]);
        }
        return upperCase ? sb.toString() : sb.toString().toLowerCase(Locale.ROOT);
    }

    /** Hex of the bytes with a space after every groupSize bytes. */
    public static String toHexBlock(int groupSize, byte[] b, boolean upperCase) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i += groupSize) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(toHex(subArray(b, i, Math.min(groupSize, b.length - i)), upperCase));
        }
        return sb.toString();
    }

    /** Hex of an integer with at least digits digits. */
    public static String toPaddedHex(long value, int digits) {
        return toPaddedHex(value, digits, true);
    }

    public static String toPaddedHex(long value, int digits, boolean upperCase) {
        String h = Long.toHexString(value);
        h = "0".repeat(Math.max(0, digits - h.length())) + h;
        return upperCase ? h.toUpperCase(Locale.ROOT) : h;
    }

    /** Hex of flags, eight digits with a 0x prefix. */
    public static String formatHex(int flags) {
        return "0x" + toPaddedHex(flags & 0xFFFFFFFFL, 8, true);
    }

    public static String toUnsignedHex(int value) {
        return toPaddedHex(value & 0xFFFFFFFFL, 1, true);
    }

    /** length bytes decoded from the hex digits in hexChars. */
    public static byte[] fromHex(int length, byte[] hexChars) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) ((Character.digit(hexChars[2 * i], 16) << 4) | Character.digit(hexChars[2 * i + 1], 16));
        }
        return out;
    }

    /** Hex text with only the digits left, upper-cased: "0a:1b 2c" gives "0A1B2C". */
    public static byte[] normalizeHex(String text) {
        String s = text.startsWith("0x") || text.startsWith("0X") ? text.substring(2) : text;
        return toAsciiBytes(s.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT));
    }

    /** The hex digits of data as ASCII bytes, a space between units of bits bits. */
    public static byte[] formatBits(int bits, byte[] data) {
        int unit = Math.max(1, bits / 8);
        return toAsciiBytes(toHexBlock(unit, data, true));
    }

    /** The bytes of the hex digits in hex (spaces ignored); bits gives the unit that must be whole. */
    public static byte[] parseBits(int bits, byte[] hex) {
        String s = toAsciiString(hex).replace(" ", "");
        if (s.length() % Math.max(2, bits / 4) != 0) {
            throw new IllegalArgumentException("Hex text does not hold whole " + bits + "-bit units.");
        }
        return fromHex(s.length() / 2, toAsciiBytes(s));
    }

    public static String encodeText(byte[] b) {
        return toAsciiString(b);
    }

    // ---- base64 and PEM ----

    public static String encodeBase64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static String toBase64(byte[] b) {
        return encodeBase64(b);
    }

    /** Decodes base64 text, ignoring line breaks and other whitespace. */
    public static byte[] fromBase64(String s) {
        return Base64.getMimeDecoder().decode(s == null ? "" : s);
    }

    public static byte[] decodeBase64(String s) {
        return fromBase64(s);
    }

    public static byte[] base64ToBytes(String s) {
        return fromBase64(s);
    }

    public static byte[] decode(String s) {
        return fromBase64(s);
    }

    /** DER data as a PEM block of the given label, 64 characters a line. */
    public static byte[] toPem(byte[] der, String label) {
        return wrapPem(encodeBase64(der), label);
    }


    /** Base64 text between BEGIN and END lines of the label. */
    public static byte[] wrapPem(String base64, String label) {
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(label).append("-----\r\n");
        for (int i = 0; i < base64.length(); i += 64) {
            sb.append(base64, i, Math.min(base64.length(), i + 64)).append("\r\n");
        }
        return toAsciiBytes(sb.append("-----END ").append(label).append("-----\r\n").toString());
    }

    /**
     * Data as a PEM block of the label. Format 4 is the SSH public key file form (RFC 4716,
     * "---- BEGIN label ----", 70 characters a line); any other value gives the plain PEM form.
     */
    public static byte[] wrapPem(byte[] data, String label, int format) {
        if (format != 4) {
            return toPem(data, label);
        }
        String base64 = encodeBase64(data);
        StringBuilder sb = new StringBuilder("---- BEGIN ").append(label).append(" ----\r\n");
        for (int i = 0; i < base64.length(); i += 70) {
            sb.append(base64, i, Math.min(base64.length(), i + 70)).append("\r\n");
        }
        return toAsciiBytes(sb.append("---- END ").append(label).append(" ----\r\n").toString());
    }
}
