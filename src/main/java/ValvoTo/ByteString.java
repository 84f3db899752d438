/*
 * Holds bytes in data up to count. An append grows the array to the larger of the needed size and
 * twice its length, and clear keeps the array for reuse. Text is stored as its UTF-8 bytes, and
 * setting null leaves the value empty.
 */
package ValvoTo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte value that is also read and set as UTF-8 text. */
public class ByteString {
    protected byte[] data = new byte[0];
    protected int count;

    public void clear() { count = 0; }
    public int length() { return count; }
    public byte[] getBytes() { return Arrays.copyOf(data, count); }

    public void setBytes(byte[] bytes) {
        clear();
        if (bytes != null) append(bytes, 0, bytes.length);
    }

    public void copyFrom(byte[] bytes, int len) {
        clear();
        append(bytes, 0, len);
    }

    public void append(byte[] bytes, int off, int len) {
        // From the empty start array the first append allocates exactly len bytes, since twice
        // zero is zero.
        if (count + len > data.length) data = Arrays.copyOf(data, Math.max(count + len, data.length * 2));
        System.arraycopy(bytes, off, data, count, len);
        count += len;
    }

    public String getString() { return new String(data, 0, count, StandardCharsets.UTF_8); }
    public void setString(String s) { setBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8)); }
}
