package ValvoTo;

/**
 * Subpacket of a version 4 signature whose body is decoded only when a field is first read
 * (ensureDecoded).
 */
abstract class SignatureSubpacket extends SubpacketBase {
    private boolean pending;

    protected void init(int type, boolean critical) {
        init(type, 4, critical);
    }

    @Override
    protected void loadBody() {
        pending = true;
    }

    protected void ensureDecoded() throws SftpException {
        if (pending) {
            pending = false;
            super.loadBody();
        }
    }

    @Override
    public void encode(ByteBuilder out) throws SftpException {
        ensureDecoded();
        super.encode(out);
    }
}
