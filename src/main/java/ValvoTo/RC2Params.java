package ValvoTo;

/**
 * RC2-CBC parameters: an optional version that codes the effective key bits, and the IV.
 */
class RC2Params extends Element {
    SignedIntValue version = new SignedIntValue();
    Element iv = new Element();

    RC2Params() {
        tag = 0x30;
        version.optional = 2;
    }

    @Override
    protected int decodeContent(byte[] data, int off) {
        return readAll(data, off, version, iv);
    }

    /** Effective key bits (RFC 2268): versions below 256 code the common sizes, no version is 32. */
    public int getEffectiveBits() {
        if (!version.present || !version.parsed) return 32;
        switch (version.value) {
            case 160: return 40;
            case 52: return 56;
            case 120: return 64;
            case 58: return 128;
            default: return version.value;
        }
    }

    @Override
    public void encode(AsnReader out) {
        writeAll(out, version, iv);
    }
}
