package ValvoTo;

/** Writes and reads a number as size bytes of an array. */
public abstract class NumberCodec {
    public abstract void encode(long value, byte[] data, int offset, int size);

    public abstract long decode(byte[] data, int offset, int size);
}
