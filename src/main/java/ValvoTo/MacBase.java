package ValvoTo;

/** State shared by the MACs: the key, the output size in bits and the output array. */
public abstract class MacBase extends MacAlgorithm {
    protected byte[] key = new byte[0];
    protected int digestBits;
    protected byte[] output;

    @Override
    public int getMacSize() {
        return digestBits;
    }
}
