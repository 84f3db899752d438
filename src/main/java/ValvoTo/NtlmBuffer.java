package ValvoTo;

/**
 * The NTLM message buffer: numbers are little-endian and byte arrays are written raw, without the
 * SSH length prefix of NtlmWriter.
 */
class NtlmBuffer extends NtlmWriter {
    public NtlmBuffer() {
        littleEndian = true;
    }

    public NtlmBuffer(byte[] data) {
        super(data);
        littleEndian = true;
    }

    @Override
    public void writeBytes(byte[] data) {
        writeRaw(data);
    }

    @Override
    public void writeBytes(byte[] data, int off, int len) {
        writeRaw(data, off, len);
    }
}
