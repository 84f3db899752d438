package ValvoTo;

import java.util.Arrays;

/** A growable byte buffer. */
public class ByteAccumulator extends ByteString {
    public void append(int b) {
        append(new byte[] { (byte) b }, 0, 1);
    }

    public void reset() { clear(); }

    public byte[] toBytes() { return getBytes(); }

    public byte[] getContent() { return getBytes(); }

    /** Cuts or zero-extends the content to len bytes. */
    public void setLength(int len) {
        if (len > data.length) data = Arrays.copyOf(data, len);
        if (len > count) Arrays.fill(data, count, len, (byte) 0);
        count = len;
    }
}
