/*
 * Buffers plaintext in memory and writes it, encrypted, to the wrapped stream: a whole buffer at a
 * time while writing, and whatever is left on flush and close. The buffer holds 10000 input blocks
 * of the cipher, and each flushBuffer call encrypts the current contents as one piece.
 */
package ValvoTo;

import java.io.IOException;
import java.io.OutputStream;

class EncryptingOutputStream extends OutputStream {
    private OutputStream out = null;
    private Rc4Cipher2 encryptor = null;

    private byte[] buffer = null;

    private int count = 0;
    private int flushCount = 0;
    private int bytesWritten = 0;
    private int mark = -1;
    private boolean closed = false;

    public EncryptingOutputStream(OutputStream stream, Rc4Cipher2 encrytor) {
        out = stream;
        this.encryptor = encrytor;
        buffer = new byte[(CipherSizes.inputBlockSize(encryptor) * 10000)];
    }

    @Override
    public void flush() throws IOException {
        flushBuffer(true);
        out.flush();
    }

    @Override
    public void write(int b) throws SftpException {
        if (count >= buffer.length) {
            flushBuffer(false);
        }

        buffer[count++] = (byte)b;
    }

    @Override
    public void write(byte[] b) throws SftpException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] buf, int off, int len) {

        int bufRead = 0;

        // Copies the input in slices that fit the space left, flushing a full buffer first, so
        // input of any length works.
        while (bufRead < len) {
            if (count >= buffer.length) {
                flushBuffer(false);
            }

            int toRead = Math.min((len - bufRead), (buffer.length - count));
            System.arraycopy(buf, (off + bufRead), buffer, count, toRead);
            bufRead += toRead;
            count += toRead;
        }
    }

    /**
     * Encrypts the local buffer and writes it to the output stream.
     */
    public void flushBuffer(boolean finalFlush) {
        if (count == 0)
            return;

        // A full buffer is encrypted into a new array sized for 10000 output blocks; a partial one
        // goes through encrypt, which returns its own array.
        try {
            if ((count == buffer.length) && !finalFlush) {
                byte[] ciphertext = new byte[(CipherSizes.outputBlockSize(this.encryptor) * 10000)];

                int length = this.encryptor.encryptInto(buffer, 0, count, ciphertext, 0);
                out.write(ciphertext, 0, length);
            } else {
                out.write(encryptor.encrypt(buffer, 0, count));
            }
        } catch (Exception e) {
            // SftpException is unchecked here, since this method declares no exceptions; count is
            // reset only after a successful write.
            throw new SftpException(2801,
                                           "Error Encrypting data: " + SftpException.messageOf(e));
        }

        this.count = 0;
    }

    @Override
    public void close() throws IOException {
        // The wrapped stream is closed even when the final flush fails.
        try {
            flush();
        } finally {
            out.close();
        }
    }
}
