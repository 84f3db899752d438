/*
 * Encodes and decodes a tagged record of column metadata. write puts an optional header element,
 * six required fields in fixed order and up to three optional tagged fields into a scratch buffer,
 * wraps them under the class tag and appends the bytes to the output. parseSections reads the same
 * order back. It stops early when data runs out or a required field fails to parse. It decides
 * once per instance, by peeking at the next tag, which optional fields follow.
 */
package ValvoTo;

/**
 * Element made of an optional leading tagged element, six required
 * elements and three optional context-tagged elements.
 */
class ColumnMetaPacket extends Element {

    ExplicitTag header;
    NameField tableName;
    SchemaField tableSchema;
    TypeField tableType;
    LengthField columnLength;
    TypeField decimals;
    ValueField default_val;
    
    OptionalField UNSIGNED;
    
    OptionalField VARNOTNULL;
    
    OptionalField CHARSET;

    /**
     * Set once the matching optional tag has been checked, so later parseSections calls on the
     * same instance reuse that presence decision instead of peeking again.
     */
    private boolean uSeen = false;
    private boolean vSeen = false;
    private boolean wSeen = false;


    public ColumnMetaPacket() {
        header = new ExplicitTag(160);
        tableName = new NameField();
        tableSchema = new SchemaField();
        tableType = new TypeField();
        columnLength = new LengthField();
        decimals = new TypeField();
        default_val = new ValueField();
        UNSIGNED = new OptionalField();
        VARNOTNULL = new OptionalField();
        CHARSET = new OptionalField();

        tag = 48;

        UNSIGNED.setTag(161);
        VARNOTNULL.setTag(162);
        CHARSET.setTag(163);

        // Optional fields start absent; parsing switches one on only when its tag is seen, and
        // write emits it only if it has been set present.
        UNSIGNED.setPresent(false);
        VARNOTNULL.setPresent(false);
        CHARSET.setPresent(false);

        header.content = new TaggedValue();
    }

    @Override
    public void write(AsnReader r) throws EncodingException {
        // The sequence wraps the six required elements and the optional ones after them. Each
        // optional element's tag is reset before it is written.
        AsnReader writer = new AsnReader();

        // header is written only when present; parseSections marks it absent when the first tag is
        // not 160 and it had not been parsed before.
        if (header.present) {
            header.write(writer);
        }
        tableName.write(writer);
        tableSchema.write(writer);
        tableType.write(writer);
        columnLength.write(writer);
        decimals.write(writer);
        default_val.write(writer);

        if (UNSIGNED.isPresent()) {
            UNSIGNED.setTag(161);
            UNSIGNED.write(writer);
        }
        if (VARNOTNULL.isPresent()) {
            VARNOTNULL.setTag(162);
            VARNOTNULL.write(writer);
        }
        if (CHARSET.isPresent()) {
            CHARSET.setTag(163);
            CHARSET.write(writer);
        }
        // wrap runs only after every child is in writer, so the outer tag encloses all of them.
        writer.wrap(tag);

        r.append(writer.toByteArray());
    }

    @Override
    protected int parseSections(byte[] r, int offset) {
        // Past the end there is nothing to read, so the offset comes back unchanged.
        if (offset >= r.length) {
            return offset;
        }
        if (readTag(r, offset) == 160) {
            offset = header.read(r, offset);
        } else if (!header.parsed) {
            header.setPresent(false);
        }

        offset = tableName.read(r, offset);
        // Each required field must parse before the next is tried; on failure the offset reached
        // so far is returned and complete is not called.
        if (!tableName.parsed) {
            return offset;
        }
        offset = tableSchema.read(r, offset);
        if (!tableSchema.parsed) {
            return offset;
        }
        offset = tableType.read(r, offset);
        if (!tableType.parsed) {
            return offset;
        }
        offset = columnLength.read(r, offset);
        if (!columnLength.parsed) {
            return offset;
        }
        offset = decimals.read(r, offset);
        if (!decimals.parsed) {
            return offset;
        }
        offset = default_val.read(r, offset);
        if (!default_val.parsed) {
            return offset;
        }
        if (!uSeen) {
            // If input ends before the tag can be peeked, the method returns without setting
            // uSeen, so the check still runs on a later call.
            if (offset >= r.length) {
                return offset;
            }
            checkUnsignedTag(r, offset);
        }
        if (UNSIGNED.isPresent()) {
            offset = UNSIGNED.read(r, offset);
        }
        if (!vSeen) {
            if (offset >= r.length) {
                return offset;
            }
            checkAutoIncTag(r, offset);
        }
        if (VARNOTNULL.isPresent()) {
            offset = VARNOTNULL.read(r, offset);
        }
        if (!wSeen) {
            if (offset >= r.length) {
                return offset;
            }
            checkBinaryTag(r, offset);
        }
        if (CHARSET.isPresent()) {
            offset = CHARSET.read(r, offset);
        }
        return complete(r, offset);
    }

    // Each check marks its optional element present when the tag at offset matches.
    private void checkUnsignedTag(byte[] b, int offset) {
        int tagValue = readTag(b, offset);
        if (tagValue == 161) {
            UNSIGNED.setPresent(true);
        }
        uSeen = true;
    }

    private void checkAutoIncTag(byte[] b, int offset) {
        int tagValue = readTag(b, offset);
        if (tagValue == 162) {
            VARNOTNULL.setPresent(true);
        }
        vSeen = true;
    }

    private void checkBinaryTag(byte[] b, int offset) {
        int tagValue = readTag(b, offset);
        if (tagValue == 163) {
            CHARSET.setPresent(true);
        }
        wSeen = true;
    }
}
