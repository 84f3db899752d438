/*
 * Decodes and encodes a DER sequence (tag 0x30) holding an algorithm OID, then its parameters,
 * read as RC2Params only for the RC2-CBC OID and otherwise as a plain Element.
 */
package ValvoTo;

/**
 * AlgorithmIdentifier: the algorithm's OID and its optional parameters (RC2Params for RC2-CBC).
 */
class TrailerBlock extends Element {
    static final String RC2_CBC = "1.2.840.113549.3.2";

    Oid algorithmId = new Oid();
    Element params;

    TrailerBlock() {
        tag = 0x30;
    }

    @Override
    protected int decodeContent(byte[] data, int off) {
        off = algorithmId.parse(data, off);
        // Without an OID, parameters are not read.
        if (!algorithmId.parsed) return off;
        // Parameters set before decoding are kept and reused.
        if (params == null) {
            params = RC2_CBC.equals(algorithmId.oid) ? new RC2Params() : new Element();
            params.optional = -1;
        }
        return readAll(data, off, params);
    }

    @Override
    public void encode(AsnReader out) {
        // With no parameters, only the OID is written.
        if (params == null) writeAll(out, algorithmId);
        else writeAll(out, algorithmId, params);
    }
}
