/*
 * Encrypts or decrypts byte arrays block by block, either by handing everything to a JDK Cipher or
 * by running a subclass's transformBlock through CBC, ECB, OFB or CFB chaining here. transform
 * handles whole blocks and doFinal the tail with its PKCS#7 padding. Both call start first, which
 * sets the chain from the IV and calls initialize once per message. The chain, block and operation
 * fields are state shared between processBlock and the subclass, so one instance serves one
 * message at a time.
 */
package ValvoTo;

import java.io.ByteArrayOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher transform. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB; padding 1 is PKCS#7, other values
 * none. Either a JDK cipher does the work (the algorithm constructor), or a subclass encrypts or
 * decrypts this.block in place in transformBlock() and this class applies the mode. Operations 3
 * and 4 encrypt, others decrypt. A subclass that sets bufferInput collects the input itself
 * (processBlock) and does its work in doFinal.
 */
public class BlockCipherTransform implements Rc4Cipher2 {
    protected byte[] iv;
    protected int inputBlockSize, outputBlockSize, mode, padding, feedbackSize;
    protected byte[] block;
    protected int operation;
    protected boolean canTransformMultipleBlocks, canReuseTransform, bufferInput, skipPadding, authenticated;
    private Cipher jdk;
    /**
     * Feedback carried between blocks: the previous ciphertext for CBC and CFB, the last keystream
     * block for OFB.
     */
    private byte[] chain;
    private boolean started;

    protected BlockCipherTransform(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding, int feedbackSize) {
        this.iv = iv;
        this.inputBlockSize = inputBlockSize;
        this.outputBlockSize = outputBlockSize;
        this.mode = mode;
        this.padding = padding;
        this.feedbackSize = feedbackSize;
        this.block = new byte[inputBlockSize];
    }

    /** A transform done by the JDK cipher named algorithm (AES, DES, DESede, RC2, Blowfish, RC4...). */
    public BlockCipherTransform(String algorithm, byte[] key, byte[] iv, int mode, int padding, boolean encrypt) {
        // Block sizes of 1 are placeholders until the JDK cipher reports its own size below.
        this(iv, 1, 1, mode, padding, 0);
        operation = encrypt ? 3 : 0;
        try {
            boolean stream = algorithm.equalsIgnoreCase("RC4") || algorithm.equalsIgnoreCase("ARCFOUR");
            String m = mode == 2 ? "ECB" : mode == 3 ? "OFB" : mode == 4 ? "CFB" : "CBC";
            // PKCS5Padding is asked for only in CBC and ECB; OFB and CFB run without padding.
            String p = padding == 1 && (mode == 1 || mode == 2) ? "PKCS5Padding" : "NoPadding";
            jdk = Cipher.getInstance(stream ? "RC4" : algorithm + "/" + m + "/" + p);
            SecretKeySpec k = new SecretKeySpec(key, stream ? "RC4" : algorithm);
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            // RC4 and ECB take no IV; RC2 also gets the effective key size, here the key length in
            // bits.
            if (stream || mode == 2) jdk.init(opmode, k);
            else if (algorithm.equalsIgnoreCase("RC2")) jdk.init(opmode, k, new RC2ParameterSpec(key.length * 8, iv));
            else jdk.init(opmode, k, new IvParameterSpec(iv));
            inputBlockSize = outputBlockSize = stream ? 1 : jdk.getBlockSize();
        } catch (Exception e) {
            throw new SftpException(e, 101, "Cannot create cipher " + algorithm + ": " + SftpException.describe(e));
        }
    }

    private boolean encrypting() { return operation == 3 || operation == 4; }

    @Override public int getInputBlockSize() { return inputBlockSize; }
    @Override public int getOutputBlockSize() { return outputBlockSize; }

    /** Called once before the first block. */
    protected void initialize() throws Exception {
    }

    /** Encrypts or decrypts this.block in place. */
    protected void transformBlock() throws Exception {
        throw new SftpException(101, "No block function.");
    }

    private void start() throws Exception {
        if (!started) {
            started = true;
            // With no IV the chain starts as a block of zeros.
            chain = iv == null ? new byte[inputBlockSize] : iv.clone();
            initialize();
        }
    }

    /** Runs whole blocks of in through the mode. */
    protected void processBlock(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
        int n = inputBlockSize;
        // Bytes after the last whole block are left unprocessed.
        for (int p = 0; p + n <= len; p += n) {
            byte[] x = java.util.Arrays.copyOfRange(in, off + p, off + p + n);
            byte[] y = new byte[n];
            if (mode == 2) {
                System.arraycopy(x, 0, block, 0, n);
                transformBlock();
                System.arraycopy(block, 0, y, 0, n);
            } else if (mode == 3 || mode == 4) {
                // OFB and CFB always run the block function forward on the chain, even when
                // decrypting, so operation is switched to 3 around the call and restored.
                int saved = operation;
                System.arraycopy(chain, 0, block, 0, n);
                operation = 3;
                transformBlock();
                operation = saved;
                for (int i = 0; i < n; i++) y[i] = (byte) (x[i] ^ block[i]);
                // OFB feeds back the keystream block; CFB feeds back the ciphertext, which is the
                // output when encrypting and the input when decrypting.
                chain = mode == 3 ? block.clone() : (encrypting() ? y : x);
            } else if (encrypting()) {
                // CBC encryption XORs the plaintext with the previous ciphertext before the block
                // function.
                for (int i = 0; i < n; i++) block[i] = (byte) (x[i] ^ chain[i]);
                transformBlock();
                System.arraycopy(block, 0, y, 0, n);
                chain = y;
            } else {
                System.arraycopy(x, 0, block, 0, n);
                transformBlock();
                // CBC decryption XORs after the block function, then keeps this ciphertext for the
                // next block.
                for (int i = 0; i < n; i++) y[i] = (byte) (block[i] ^ chain[i]);
                chain = x;
            }
            System.arraycopy(y, 0, out, outOff + p, n);
        }
    }

    @Override
    public int transform(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
        if (jdk != null) return jdk.update(in, off, len, out, outOff);
        start();
        if (bufferInput) {
            processBlock(in, off, len, out, outOff);
            // Reports 0 bytes written since this subclass keeps the input and produces its output
            // in doFinal.
            return 0;
        }
        if (len % inputBlockSize != 0) throw new SftpException(101, "The input is not a whole number of blocks.");
        processBlock(in, off, len, out, outOff);
        return len;
    }

    /** Processes the last bytes, adding or removing the padding. */
    public byte[] doFinal(byte[] in, int off, int len) throws Exception {
        if (jdk != null) return jdk.doFinal(in, off, len);
        start();
        int n = inputBlockSize;
        boolean pad = padding == 1 && !skipPadding && (mode == 1 || mode == 2);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(in, off, len);
        if (pad && encrypting()) {
            // Always adds 1 to n bytes, each holding the count: with 8-byte blocks, 13 bytes get
            // three bytes of 3 and 16 bytes get a full block of 8s.
            int k = n - len % n;
            for (int i = 0; i < k; i++) data.write(k);
        }
        byte[] x = data.toByteArray();
        // OFB and CFB fill the tail with zeros up to a whole block and cut the output back to the
        // input length afterwards, so they need no padding.
        int whole = mode == 3 || mode == 4 ? (x.length + n - 1) / n * n : x.length;
        if (whole % n != 0) throw new SftpException(101, "The input is not a whole number of blocks.");
        byte[] y = new byte[whole];
        processBlock(java.util.Arrays.copyOf(x, whole), 0, whole, y, 0);
        y = java.util.Arrays.copyOf(y, x.length);
        if (pad && !encrypting()) {
            // The last byte gives the pad length, which must be 1 to n and no more than the data;
            // that many bytes are removed, without comparing the other pad bytes.
            int k = y.length == 0 ? 0 : y[y.length - 1] & 0xff;
            if (k < 1 || k > n || k > y.length) throw new SftpException(101, "Padding is invalid.");
            y = java.util.Arrays.copyOf(y, y.length - k);
        }
        // Clearing started makes the next transform or doFinal restart the chain from the IV.
        started = false;
        return y;
    }

    @Override
    public byte[] transformToArray(byte[] in, int off, int len) throws Exception {
        return doFinal(in, off, len);
    }
}
