/*
 * Holds a signed integer that is encoded with a default length of 2 and decoded big-endian from at
 * most four bytes.
 */
package ValvoTo;

class SignedIntValue extends Element {
    int value = 0;

    public SignedIntValue() {
        length = 2;
    }

    @Override
    public void encode(AsnReader writer) throws SftpException {
        writer.writeSignedInt(value, length);
    }

    @Override
    protected void decode() {
        if (size > 4) {
            throw new SftpException(446, "Error decoding.");
        }
        // Starting from -1 when the top bit is set sign-extends the value; for example, bytes FF
        // 38 decode to -200.
        value = (bytes[0] & 128) != 0 ? -1 : 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (bytes[i] & 255);
        }
    }
}
