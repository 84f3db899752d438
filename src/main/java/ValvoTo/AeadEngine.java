package ValvoTo;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM through the JDK, in place on a byte range. */
public class AeadEngine {
    /**
     * Encrypts (making p.buffer, the tag of p.ivLength bytes) or decrypts (checking the tag in
     * p.buffer) len bytes of data at off, writing the result over them.
     */
    public static void process(AesCipherFactory.CipherParams p, byte[] data, int off, int len, boolean encrypt) throws Exception {
        int tagLen = p.ivLength;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(p.key, "AES"),
                new GCMParameterSpec(tagLen * 8, p.iv));
        if (p.aad != null && p.aad.length > 0) c.updateAAD(p.aad);
        if (encrypt) {
            byte[] out = c.doFinal(data, off, len);
            System.arraycopy(out, 0, data, off, len);
            p.buffer = java.util.Arrays.copyOfRange(out, len, len + tagLen);
        } else {
            if (p.buffer == null || p.buffer.length != tagLen) throw new SftpException(101, "The authentication tag is missing or has the wrong size.");
            byte[] in = new byte[len + tagLen];
            System.arraycopy(data, off, in, 0, len);
            System.arraycopy(p.buffer, 0, in, len, tagLen);
            try {
                byte[] out = c.doFinal(in);
                System.arraycopy(out, 0, data, off, len);
            } catch (javax.crypto.AEADBadTagException e) {
                throw new SftpException(e, 101, "The authentication tag does not match.");
            }
        }
    }
}
