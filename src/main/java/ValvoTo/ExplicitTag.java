package ValvoTo;

/**
 * Context-specific explicit tag ([n] EXPLICIT) around one element, content.
 */
class ExplicitTag extends Element {
    Element content = new Element();

    ExplicitTag(int tag) {
        this.tag = tag;
    }

    @Override
    protected int decodeContent(byte[] data, int off) {
        return readAll(data, off, content);
    }

    @Override
    public void encode(AsnReader out) {
        if (present) writeAll(out, content);
    }
}
