package ValvoTo;

/**
 * Reads a CMS ContentInfo incrementally: parse takes the data gathered so far and returns how much
 * of it was consumed. state.content is an EnvelopedData for enveloped messages.
 */
class CmsParser {
    static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3";

    final ContentInfo state = new ContentInfo();

    int parse(byte[] data, int off) {
        return state.parse(data, off);
    }

    /** ContentInfo: the content type and the [0] EXPLICIT content. */
    static class ContentInfo extends Element {
        Element.Oid contentType = new Element.Oid();
        ExplicitTag wrapper = new ExplicitTag(0xA0);
        Element content;

        ContentInfo() {
            tag = 0x30;
            wrapper.optional = 0xA0;
        }

        @Override
        protected int decodeContent(byte[] data, int off) {
            off = contentType.parse(data, off);
            if (!contentType.parsed) return off;
            if (content == null) {
                content = ENVELOPED_DATA.equals(contentType.oid) ? new EnvelopedData() : new Element();
                wrapper.content = content;
            }
            return readAll(data, off, wrapper);
        }
    }
}
