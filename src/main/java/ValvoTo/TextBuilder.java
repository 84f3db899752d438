/*
 * Collects log text in one buffer: each hex-dump row ends with the current line ending, and
 * getText returns all the text so far.
 */
package ValvoTo;

/** Builds log text: lines and hex dumps. */
class TextBuilder {
    private final StringBuilder sb = new StringBuilder();
    private String newLine = System.lineSeparator();

    void setNewLine(String value) { newLine = value; }

    /** Sixteen bytes a line: offset, hex and printable characters. */
    void appendHexDump(byte[] data) {
        for (int i = 0; i < data.length; i += 16) {
            sb.append(String.format("%04x  ", i));
            StringBuilder text = new StringBuilder();
            for (int j = i; j < i + 16; j++) {
                if (j < data.length) {
                    int b = data[j] & 0xff;
                    sb.append(String.format("%02x ", b));
                    text.append(b >= 32 && b < 127 ? (char) b : '.');
                } else {
                    // Three spaces match the width of "%02x ", so a short last row keeps its text
                    // column aligned; for example, 5 bytes leave 11 padded slots.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append(newLine);
        }
    }

    String getText() { return sb.toString(); }
}
