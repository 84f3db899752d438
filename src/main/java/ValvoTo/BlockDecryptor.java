package ValvoTo;

/** A decrypting block transform; the key constructor makes an RC2 decryptor. */
public class BlockDecryptor extends BlockCipherTransform {
    protected BlockDecryptor(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding, int feedbackSize) {
        super(iv, inputBlockSize, outputBlockSize, mode, padding, feedbackSize);
        operation = 0;
    }

    public BlockDecryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSizeBits) {
        super("RC2", key, iv, mode, padding, false);
    }
}
