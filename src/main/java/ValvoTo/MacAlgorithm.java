package ValvoTo;

/** A keyed hash: set the key, feed data with update or transform, and finish. */
public abstract class MacAlgorithm {
    public abstract void setKey(byte[] key) throws CommandException;

    public abstract void reset() throws CommandException;

    protected abstract void update(byte[] data, int offset, int count) throws CommandException;

    protected abstract byte[] doFinal() throws CommandException;

    /** The MAC length in bits. */
    public abstract int getMacSize();

    /** Feeds the bytes and copies them to out when out is another place; returns count. */
    public int transform(byte[] data, int offset, int count, byte[] out, int outOffset) throws CommandException {
        update(data, offset, count);
        if (out != null && (out != data || outOffset != offset)) System.arraycopy(data, offset, out, outOffset, count);
        return count;
    }

    /** A copy of the finished MAC. */
    public byte[] finish() throws CommandException {
        return doFinal().clone();
    }
}
