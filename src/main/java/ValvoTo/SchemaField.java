package ValvoTo;

/**
 * Simple data field of a schema. Inside a certificate (ColumnMetaPacket) the same type holds the
 * signature AlgorithmIdentifier, which read and write take from and to BER data.
 */
class SchemaField extends SchemaElement {
    transient TrailerBlock algorithm = new TrailerBlock();
    transient boolean parsed;

    public int read(byte[] data, int off) {
        off = algorithm.parse(data, off);
        parsed = algorithm.parsed;
        return off;
    }

    public void write(AsnReader out) {
        algorithm.encode(out);
    }
}
