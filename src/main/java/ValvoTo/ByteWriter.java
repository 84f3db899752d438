package ValvoTo;

/**
 * A sink that receives bytes buf[off] through buf[off + len - 1].
 */
interface ByteWriter
{
    /**
     * Writes len bytes of buf, starting at off.
     */
    public void write(byte[] buf, int off, int len);
}
