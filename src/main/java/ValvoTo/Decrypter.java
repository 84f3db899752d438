package ValvoTo;

import java.io.ByteArrayOutputStream;

/**
 * Decodes base64 text that arrives in pieces (an S/MIME or PEM body). Line breaks and other
 * whitespace are skipped; decoding ends at padding or at a '-' (the PEM footer).
 */
class Decrypter {
    private int bits;
    private int pending;
    private boolean ended;

    public byte[] decrypt(byte[] b, int off, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(n * 3 / 4 + 3);
        for (int i = off; i < off + n && !ended; i++) {
            int c = b[i] & 0xff, v;
            if (c >= 'A' && c <= 'Z') v = c - 'A';
            else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
            else if (c >= '0' && c <= '9') v = c - '0' + 52;
            else if (c == '+') v = 62;
            else if (c == '/') v = 63;
            else if (c == '=' || c == '-') {
                ended = true;
                break;
            } else if (Character.isWhitespace(c)) continue;
            else throw new EncodingException(446, "Invalid base64 character '" + (char) c + "'.");
            bits = (bits << 6) | v;
            pending += 6;
            if (pending >= 8) {
                pending -= 8;
                out.write((bits >> pending) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
