package ValvoTo;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher of the JDK, set up for decryption by init with the mode and padding chosen
 * before (PgpUtil.setMode, PgpUtil.setPadding).
 */
class BlockCipher {
    final String algorithm;
    /** Block size in bytes. */
    final int blockSize;
    String mode = "CBC";
    String padding = "PKCS5Padding";
    private Cipher cipher;

    BlockCipher(String algorithm, int blockSize) {
        this.algorithm = algorithm;
        this.blockSize = blockSize;
    }

    public BlockCipher init(byte[] key, byte[] iv) throws GeneralSecurityException {
        cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
        if (mode.equals("ECB")) cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
        else cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return this;
    }

    public byte[] doFinal(byte[] in, int off, int len) throws GeneralSecurityException {
        return cipher.doFinal(in, off, len);
    }
}
