/*
 * Keeps the shared state of a symmetric cipher: legal key and block sizes, mode, padding, key and
 * IV, while subclasses create keys, IVs and transforms. The key and IV are generated lazily on
 * first read and handed out as copies, so callers cannot change the stored arrays.
 */
package ValvoTo;

/** A symmetric algorithm: its legal sizes, mode, padding, key and IV, and its transforms. */
public abstract class ProviderService {
    protected SizeRange[] legalKeySizes, legalBlockSizes;
    protected int blockSizeBits, feedbackSizeBits, keySizeBits;
    /** 1 CBC, 2 ECB, 3 OFB, 4 CFB. */
    protected int cipherMode = 1;
    /** 1 PKCS#7, other values none. */
    protected int paddingMode = 1;
    protected byte[] key, iv;

    public abstract Rc4Cipher2 createEncryptor(byte[] key, byte[] iv) throws CommandException;

    public abstract Rc4Cipher2 createDecryptor(byte[] key, byte[] iv) throws CommandException;

    public abstract void generateKey() throws CommandException;

    public abstract void generateIv() throws CommandException;

    public byte[] getKey() throws CommandException {
        // Relies on generateKey to fill the key field before the copy is taken.
        if (key == null) generateKey();
        return key.clone();
    }

    public void setKey(byte[] key) throws CommandException {
        if (key == null) throw new CommandException("The key must not be null.");
        // Skipped when no legal sizes are set; a 16-byte key, for example, is checked as 128 bits.
        if (legalKeySizes != null && !SizeRange.isLegal(legalKeySizes, key.length * 8))
            throw new CommandException("Specified key is not a valid size for this algorithm.");
        this.key = key.clone();
        keySizeBits = key.length * 8;
    }

    public byte[] getIv() throws CommandException {
        if (iv == null) generateIv();
        return iv.clone();
    }

    public void setIv(byte[] iv) throws CommandException {
        if (iv == null) throw new CommandException("The IV must not be null.");
        this.iv = iv.clone();
    }

    public int getKeySize() { return keySizeBits; }
    /**
     * Clears the key so the next getKey calls generateKey again instead of returning a key of the
     * old size.
     */
    public void setKeySize(int bits) { keySizeBits = bits; key = null; }
    public int getMode() { return cipherMode; }
    public void setMode(int mode) { cipherMode = mode; }
    public int getPadding() { return paddingMode; }
    public void setPadding(int padding) { paddingMode = padding; }
}
