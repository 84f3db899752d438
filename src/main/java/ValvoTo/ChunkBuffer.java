package ValvoTo;

import java.nio.charset.StandardCharsets;

/**
 * Looks at the first chunk of a CMS stream for a text envelope: PEM ("-----BEGIN ...-----") or
 * S/MIME headers ending at a blank line. When one is found, fill reports the body after it
 * (base64 text) and isEnvelope is true; every later chunk passes through unchanged.
 */
class ChunkBuffer {
    private boolean decided;
    private boolean envelope;
    private byte[] bytes;
    private int offset;
    private int length;

    /** Returns true when the chunk is to be replaced by getBytes/getOffset/getLength. */
    public boolean fill(byte[] b, int off, int n) {
        if (decided) return false;
        decided = true;
        String s = new String(b, off, n, StandardCharsets.ISO_8859_1);
        int body = -1;
        String t = s.stripLeading();
        if (t.startsWith("-----BEGIN")) {
            int eol = s.indexOf('\n', s.indexOf("-----BEGIN") + 10);
            if (eol >= 0) body = eol + 1;
        } else if (t.matches("(?s)[A-Za-z][A-Za-z0-9-]*:.*")) {
            int crlf = s.indexOf("\r\n\r\n"), lf = s.indexOf("\n\n");
            if (crlf >= 0 && (lf < 0 || crlf < lf)) body = crlf + 4;
            else if (lf >= 0) body = lf + 2;
        }
        if (body < 0) return false;
        envelope = true;
        bytes = b;
        offset = off + body;
        length = n - body;
        return true;
    }

    public boolean isEnvelope() {
        return envelope;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
