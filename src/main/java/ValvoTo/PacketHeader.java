package ValvoTo;

/**
 * Version of a recipient info; it chooses how the recipient is identified (0: issuer and serial
 * number, 2: subject key identifier).
 */
class PacketHeader extends SignedIntValue {
    int type;

    PacketHeader() {
        tag = 2;
    }

    @Override
    protected void decode() {
        super.decode();
        type = value;
    }

    @Override
    public void encode(AsnReader out) {
        value = type;
        super.encode(out);
    }
}
