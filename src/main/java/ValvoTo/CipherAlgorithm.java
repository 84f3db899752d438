/*
 * Holds the key, IV and tag size of an authenticated algorithm and checks key and tag sizes
 * against legal ranges that subclasses fill in. Subclasses also create keys, IVs and the
 * transforms.
 */
package ValvoTo;

/** An authenticated symmetric algorithm: its legal sizes, key, IV and tag size, and its transforms. */
public abstract class CipherAlgorithm {
    protected SizeRange[] blockSizes, keySizes, tagSizes;
    protected int keySize, blockSize, feedbackSize;
    protected byte[] key, iv;
    private int tagSize;

    public abstract AeadCipher createEncryptor(byte[] key, byte[] iv, byte[] aad) throws CommandException;

    public abstract AeadCipher createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CommandException;

    public abstract void generateKey() throws CommandException;

    public abstract void generateIv() throws CommandException;

    public byte[] getKey() throws CommandException {
        // The key is generated on first use, so generateKey must assign key; the caller gets a
        // copy, and changing it leaves the stored key untouched.
        if (key == null) generateKey();
        return key.clone();
    }

    public void setKey(byte[] key) throws CommandException {
        if (key == null) throw new CommandException("The key must not be null.");
        // Sizes are checked in bits: a 16-byte key is tested as 128 and, if legal, sets keySize to
        // 128.
        if (!SizeRange.isLegal(keySizes, key.length * 8)) throw new CommandException("Specified key is not a valid size for this algorithm.");
        this.key = key.clone();
        keySize = key.length * 8;
    }

    public byte[] getIv() throws CommandException {
        if (iv == null) generateIv();
        return iv.clone();
    }

    public void setIv(byte[] iv) throws CommandException {
        if (iv == null) throw new CommandException("The IV must not be null.");
        this.iv = iv.clone();
    }

    /** The tag size in bits. */
    public int getTagSize() { return tagSize; }

    public void setTagSize(int bits) throws CommandException {
        if (!SizeRange.isLegal(tagSizes, bits)) throw new CommandException("Specified tag size is not valid for this algorithm.");
        tagSize = bits;
    }
}
