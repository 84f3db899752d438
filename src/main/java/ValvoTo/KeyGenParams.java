package ValvoTo;

/** An asymmetric algorithm's key size (bits) and the sizes it allows. */
public abstract class KeyGenParams {
    protected int keySize;
    protected PrimeSizeRange[] allowedSizes;

    public int getKeySize() { return keySize; }

    public void setKeySize(int bits) throws CommandException {
        if (allowedSizes != null && !SizeRange.isLegal(allowedSizes, bits))
            throw new CommandException("Specified key size " + bits + " is not valid for this algorithm.");
        keySize = bits;
    }
}
