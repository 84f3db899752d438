package ValvoTo;

/**
 * A stage that bytes pass through on their way to a sink (e.g. a decryptor). The plain filter
 * passes them unchanged; subclasses override transform.
 */
class ByteFilter {
    private ByteSink sink;

    public void setSink(ByteSink sink) {
        this.sink = sink;
    }

    public void write(byte[] data, int offset, int count) {
        if (sink == null) throw new SftpException("No sink set for the byte filter.");
        byte[] out = transform(data, offset, count);
        sink.write(out, 0, out.length);
    }

    protected byte[] transform(byte[] data, int offset, int count) {
        return java.util.Arrays.copyOfRange(data, offset, offset + count);
    }
}
