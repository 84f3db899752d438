package ValvoTo;

import java.nio.charset.StandardCharsets;

/**
 * A mutable text value that is also built up piece by piece (text, numbers, formatted lines, hex
 * dumps) and read or set as bytes, one char per byte (ISO-8859-1).
 */
public class LoadState {
    private final StringBuilder text = new StringBuilder();

    public String get() { return text.toString(); }
    public String getValue() { return text.toString(); }
    public String getText() { return text.toString(); }

    public void set(String value) {
        text.setLength(0);
        if (value != null) text.append(value);
    }
    public void setValue(String value) { set(value); }
    public void clear() { text.setLength(0); }
    public void reset() { text.setLength(0); }
    public int length() { return text.length(); }
    public int size() { return text.length(); }

    public void append(char c) { text.append(c); }
    public void appendInt(int v) { text.append(v); }
    public void appendString(String s) { text.append(s); }
    public void appendText(String s) { text.append(s); }
    /** Appends a String.format text. */
    public void appendFormat(String format, Object... args) { text.append(String.format(format, args)); }

    public byte[] getBytes() { return text.toString().getBytes(StandardCharsets.ISO_8859_1); }
    public byte[] toByteArray() { return getBytes(); }
    public void setBytes(byte[] bytes) { set(bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1)); }
    public void appendBytes(byte[] bytes) { text.append(new String(bytes, StandardCharsets.ISO_8859_1)); }
    public void writeBytes(byte[] bytes, int len) { text.append(new String(bytes, 0, len, StandardCharsets.ISO_8859_1)); }

    /** Appends a hex dump: 16 bytes a line, offset, hex and printable characters. */
    public void appendHexDump(byte[] bytes) {
        for (int off = 0; off < bytes.length; off += 16) {
            StringBuilder chars = new StringBuilder();
            text.append(String.format("%04x  ", off));
            for (int i = off; i < off + 16; i++) {
                if (i < bytes.length) {
                    int b = bytes[i] & 0xff;
                    text.append(String.format("%02x ", b));
                    chars.append(b >= 32 && b < 127 ? (char) b : '.');
                } else text.append("   ");
            }
            text.append(' ').append(chars).append("\r\n");
        }
    }

    /** The value as an int, 0 when it is not a number. */
    public int intValue() {
        try {
            return Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void trim() { set(text.toString().trim()); }
    public void toLowerCase() { set(text.toString().toLowerCase()); }

    /** Compares the text with a String or another LoadState. */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LoadState) return text.toString().equals(((LoadState) o).text.toString());
        return o instanceof String && text.toString().equals(o);
    }

    @Override
    public int hashCode() { return text.toString().hashCode(); }

    @Override
    public String toString() { return text.toString(); }
}
