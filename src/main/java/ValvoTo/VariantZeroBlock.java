package ValvoTo;

/**
 * IssuerAndSerialNumber: the issuer's name (header) and the certificate's serial (identifier).
 */
class VariantZeroBlock extends Element {
    TypeField header = new TypeField();
    NameField identifier = new NameField();

    VariantZeroBlock() {
        tag = 0x30;
    }

    @Override
    protected int decodeContent(byte[] data, int off) {
        return readAll(data, off, header, identifier);
    }

    @Override
    public void encode(AsnReader out) {
        writeAll(out, header, identifier);
    }
}
