/*
 * Static shortcuts that read a transform's input and output block sizes.
 */
package ValvoTo;

public class CipherSizes {
    public static int inputBlockSize(Rc4Cipher2 cipher) { return cipher.getInputBlockSize(); }

    public static int outputBlockSize(Rc4Cipher2 cipher) { return cipher.getOutputBlockSize(); }
}
