package ValvoTo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a BinaryFilter (the x86 branch converter unless another is set) over the stream bound at
 * index 0, writing to output 0. Bytes that the filter leaves at the very end pass unchanged.
 */
class FilterAdapterBase extends StreamFilter {
    /** Method id of the x86 branch converter. */
    static final long X86_METHOD = 0x03030103L;
    private BinaryFilter filter = new X86BranchFilter();
    private boolean encoding = true;

    FilterAdapterBase() {
        super(X86_METHOD);
    }

    public void setFilter(BinaryFilter filter) {
        this.filter = filter;
    }

    /** false reverses the conversion. */
    public void setEncoding(boolean encoding) {
        this.encoding = encoding;
    }

    @Override
    public byte[] getResult() {
        return filter.getProperties();
    }

    @Override
    public void compress() throws SftpException {
        InputEndpoint in = inputs.get(0);
        OutputEndpoint out = outputs.get(0);
        if (in == null || out == null) {
            throw new SftpException(202, "The filter input and output streams must be bound.");
        }
        try {
            InputStream source = in.getInputStream();
            OutputStream target = out.getOutputStream();
            byte[] buf = new byte[1 << 16];
            int filled = 0;
            int r;
            filter.reset();
            while ((r = source.read(buf, filled, buf.length - filled)) > 0) {
                filled += r;
                int done = filter.filter(buf, filled, encoding);
                target.write(buf, 0, done);
                System.arraycopy(buf, done, buf, 0, filled - done);
                filled -= done;
            }
            target.write(buf, 0, filled);
            target.flush();
        } catch (IOException e) {
            throw new SftpException(e);
        }
    }
}
