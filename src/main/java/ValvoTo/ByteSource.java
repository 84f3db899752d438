package ValvoTo;

/**
 * Source of input blocks and bytes for the layer above.
 */
interface ByteSource {

    /**
     * Returns the next input block.
     */
    public Object getBlock(int maxSerializedColumnSize) throws Exception;

    /**
     * Resets the source.
     */
    public void reset();

    /**
     * Reads {@code len} bytes into {@code b} starting at {@code off}.
     */
    public void fill(byte[] b, int off, int len) throws Exception;
}
