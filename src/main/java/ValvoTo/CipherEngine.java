/*
 * Picks a JDK cipher from a loose name and sets the legal key sizes, block size and default key
 * size in the inherited provider fields. Transforms and random keys and IVs are then built from
 * those settings.
 */
package ValvoTo;

import java.security.SecureRandom;
import java.util.Locale;

/** A symmetric cipher of the JDK by name: aes, des, 3des, rc2, rc4, blowfish. */
public class CipherEngine extends CipherProvider {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String algorithm;

    public CipherEngine(String name) throws CommandException {
        // Case and dashes are ignored, so "Triple-DES" becomes "tripledes" and selects DESede.
        String n = name.toLowerCase(Locale.ROOT).replace("-", "");
        switch (n) {
            case "aes": case "rijndael": algorithm = "AES"; set(128, 256, 64, 128, 256); break;
            case "des": algorithm = "DES"; set(64, 64, 0, 64, 64); break;
            case "3des": case "tripledes": case "desede": algorithm = "DESede"; set(128, 192, 64, 64, 192); break;
            case "rc2": algorithm = "RC2"; set(40, 128, 8, 64, 128); break;
            case "blowfish": algorithm = "Blowfish"; set(32, 448, 8, 64, 128); break;
            case "rc4": case "arcfour": algorithm = "RC4"; set(40, 2048, 8, 8, 128); cipherMode = 0; break;
            default: throw new CommandException("Unsupported cipher algorithm: " + name + ".");
        }
    }

    /**
     * Key sizes form one range (minKey, maxKey, step) in bits, and the block size is a
     * single-value range. The block size also serves as the feedback size, and keyBits sets the
     * length generateKey produces.
     */
    private void set(int minKey, int maxKey, int step, int block, int keyBits) {
        legalKeySizes = new SizeRange[] { new SizeRange(minKey, maxKey, step) };
        legalBlockSizes = new SizeRange[] { new SizeRange(block, block, 0) };
        blockSizeBits = feedbackSizeBits = block;
        keySizeBits = keyBits;
    }

    public String getAlgorithm() { return algorithm; }

    @Override
    public Rc4Cipher2 createEncryptor(byte[] key, byte[] iv) throws CommandException {
        return new BlockCipherTransform(algorithm, key, iv, cipherMode, paddingMode, true);
    }

    @Override
    public Rc4Cipher2 createDecryptor(byte[] key, byte[] iv) throws CommandException {
        return new BlockCipherTransform(algorithm, key, iv, cipherMode, paddingMode, false);
    }

    @Override
    public void generateKey() throws CommandException {
        // keySizeBits / 8 bytes: 32 for AES, 24 for DESede, 16 for RC2, Blowfish and RC4, 8 for
        // DES.
        byte[] k = new byte[keySizeBits / 8];
        RANDOM.nextBytes(k);
        key = k;
    }

    @Override
    public void generateIv() throws CommandException {
        // One block of random bytes: 16 for AES, 8 for DES, DESede, RC2 and Blowfish, 1 for RC4.
        byte[] v = new byte[blockSizeBits / 8];
        RANDOM.nextBytes(v);
        iv = v;
    }
}
