/*
 * Collects bytes in an array that at least doubles when full, so a run of appends costs amortized
 * constant time per byte. Strings go in and out as UTF-8 and ints are appended as their decimal
 * digits. count marks the end of valid content, so clear, set and setString reuse the array and
 * never shrink it.
 */
package ValvoTo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer; strings go in and out as UTF-8, numbers appended as text are decimal.
 */
class ByteBuilder {
    private byte[] buf = new byte[16];
    private int count;

    private void ensure(int n) {
        // Grows to double the size, or to exactly count + n when that is more: with 16 bytes
        // holding 10, appending 30 grows the array to 40.
        if (count + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
    }

    public int length() {
        return count;
    }

    public void clear() {
        count = 0;
    }

    /** Copy of the content. */
    public byte[] getBytes() {
        return Arrays.copyOf(buf, count);
    }

    public void set(byte[] b, int len) {
        count = 0;
        append(b, len);
    }

    public void append(byte[] b, int len) {
        ensure(len);
        System.arraycopy(b, 0, buf, count, len);
        count += len;
    }

    /** Appends the low 8 bits of c as one byte. */
    public void append(char c) {
        ensure(1);
        // A char above 0xFF loses its high bits here; append(String) is the way to get UTF-8.
        buf[count++] = (byte) c;
    }

    public void append(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        append(b, b.length);
    }

    public void append(int n) {
        append(Integer.toString(n));
    }

    public String getString() {
        return new String(buf, 0, count, StandardCharsets.UTF_8);
    }

    public String asString() {
        return getString();
    }

    public void setString(String s) {
        count = 0;
        if (s != null) append(s);
    }

    public boolean contentEquals(byte[] b) {
        return b != null && Arrays.equals(buf, 0, count, b, 0, b.length);
    }

    @Override
    public String toString() {
        return getString();
    }
}
