/*
 * Forwards character writes and flushes unchanged to the wrapped sink given at construction.
 */
package ValvoTo;

public class DelegatingCharSink implements CharSink {

    private CharSink delegate;

    public DelegatingCharSink(CharSink delegate) {
        this.delegate = delegate;
    }

    @Override
    public void writeChars(char[] chars) throws Exception {
        delegate.writeChars(chars);
    }

    @Override
    public void writeRange(char[] chars, int offset, int count) throws Exception {
        delegate.writeRange(chars, offset, count);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    /**
     * finish does nothing here, so calling it leaves the wrapped sink unfinished.
     */
    @Override
    public void finish() throws Exception {
    }
}
