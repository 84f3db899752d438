package ValvoTo;

/** An encrypting block transform; the key constructor makes an RC2 encryptor. */
public class BlockEncryptor extends BlockCipherTransform {
    protected BlockEncryptor(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding, int feedbackSize) {
        super(iv, inputBlockSize, outputBlockSize, mode, padding, feedbackSize);
        operation = 3;
    }

    public BlockEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSizeBits) {
        super("RC2", key, iv, mode, padding, true);
    }
}
