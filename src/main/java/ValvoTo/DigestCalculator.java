package ValvoTo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte buffer with text appends (in a chosen charset) and byte-array searches. */
public class DigestCalculator {
    private byte[] data = new byte[64];
    private int count;
    private Charset charset = StandardCharsets.UTF_8;

    public void append(byte b) {
        ensure(count + 1);
        data[count++] = b;
    }
    public void append(byte[] bytes) { update(bytes, 0, bytes.length); }
    /** Appends bytes[start..end). */
    public void appendRange(byte[] bytes, int start, int end) { update(bytes, start, end - start); }

    public void update(byte[] bytes, int off, int len) {
        ensure(count + len);
        System.arraycopy(bytes, off, data, count, len);
        count += len;
    }

    private void ensure(int n) {
        if (n > data.length) data = Arrays.copyOf(data, Math.max(n, data.length * 2));
    }

    /** Sets the charset of the text appends. */
    public void setCharset(String charsetName) { charset = Charset.forName(charsetName); }
    public void appendText(String s) { append(s.getBytes(charset)); }

    public void clear() { count = 0; }
    public int length() { return count; }
    public int getLength() { return count; }
    public byte byteAt(int i) { return data[i]; }
    public byte[] getBuffer() { return data; }
    public byte[] toByteArray() { return Arrays.copyOf(data, count); }
    public String toText() { return new String(data, 0, count, charset); }

    public void setValue(byte[] bytes) {
        clear();
        if (bytes != null) append(bytes);
    }
    /** The content as text, one char per byte. */
    public String getValue() { return new String(data, 0, count, StandardCharsets.ISO_8859_1); }
    public String getCombined() { return getValue(); }

    public boolean startsWith(byte[] prefix) { return startsWith(toByteArray(), prefix); }

    /** Drops the complete lines, keeping the bytes after the last line feed. */
    public void compact(byte[] lastData) {
        int i = count - 1;
        while (i >= 0 && data[i] != '\n') i--;
        if (i >= 0) {
            System.arraycopy(data, i + 1, data, 0, count - i - 1);
            count -= i + 1;
        }
    }

    public static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
    }

    /** True when data ends with pattern (a prompt at the end of the received text). */
    public static boolean matches(byte[] data, byte[] pattern) {
        return data.length >= pattern.length
                && Arrays.equals(data, data.length - pattern.length, data.length, pattern, 0, pattern.length);
    }

    public static boolean sameBytes(byte[] a, byte[] b) { return Arrays.equals(a, b); }
}
