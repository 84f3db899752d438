package ValvoTo;

/**
 * A cipher transform: transform() processes whole blocks and keeps the state for the next call;
 * the final forms (encrypt, transformToArray) also finish the message (padding, tag); process()
 * transforms whole blocks into a new array without finishing.
 */
public interface Rc4Cipher2 {
    int getInputBlockSize();

    int getOutputBlockSize();

    /** Processes len bytes (whole blocks for block ciphers) into out at outOff; returns the bytes written. */
    int transform(byte[] in, int off, int len, byte[] out, int outOff) throws Exception;

    /** Processes the last bytes and finishes; returns the output. */
    byte[] transformToArray(byte[] in, int off, int len) throws Exception;

    default int encryptInto(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
        return transform(in, off, len, out, outOff);
    }

    default byte[] encrypt(byte[] in, int off, int len) throws Exception {
        return transformToArray(in, off, len);
    }

    /** Processes len bytes (whole blocks) without adding padding; returns the output. */
    default byte[] process(byte[] in, int off, int len) throws Exception {
        byte[] out = new byte[len];
        int n = transform(in, off, len, out, 0);
        return n == len ? out : java.util.Arrays.copyOf(out, n);
    }
}
