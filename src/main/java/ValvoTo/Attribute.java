package ValvoTo;

/**
 * AttributeTypeAndValue: an OID and a value of any type (value.tag tells which string type).
 */
class Attribute extends Element {
    Oid type = new Oid();
    Element value = new Element();

    Attribute() {
        tag = 0x30;
    }

    @Override
    protected int decodeContent(byte[] data, int off) {
        return readAll(data, off, type, value);
    }

    @Override
    public void encode(AsnReader out) {
        writeAll(out, type, value);
    }
}
