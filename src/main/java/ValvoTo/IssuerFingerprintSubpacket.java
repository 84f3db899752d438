/*
 * A subpacket carrying a one-byte version followed by fingerprint bytes; encodeBody writes them in
 * that order and decodeBody reads them back. The constructor starts with version 4 and level 3,
 * and setFingerprint takes an explicit byte count.
 */
package ValvoTo;

class IssuerFingerprintSubpacket extends SubpacketBase {
    private int version;
    private ByteBuilder fingerprint = new ByteBuilder();

    
    public IssuerFingerprintSubpacket() {
        init(33, 4, false);
        
        version = 4;
        level = 3;
    }

    
    public void setVersion(int vers) {
        version = vers;
    }

    
    public byte[] getFingerprint() {
        return(fingerprint.getBytes());
    }

    
    public int getFingerprintLength() {
        return(fingerprint.length());
    }

    
    public void setFingerprint(byte[] fp, int len) {
        fingerprint.set(fp, len);
    }

    
    @Override
    protected void encodeBody(ByteBuilder b)
        throws SftpException {
        // Only the low eight bits of version are written, so 260 would be written as 4.
        b.append((char)(version & 0xFF));
        b.append(fingerprint.getBytes(), fingerprint.length());
    }
    
    
    @Override
    protected void decodeBody()
        throws SftpException {
        version = readNumber(1);
        fingerprint.clear();
        readBytes(fingerprint, -1);
    }

    
    @Override
    public String toString() {
        // super.toString fills output with the common header before the version and hex
        // fingerprint are appended.
        super.toString();
        
        output.append("\r\n\t\t\tVersion: ");
        output.append(version);
        output.append("\r\n\t\t\tIssuer Fingerprint: ");
        HexFormatter.appendHex(getFingerprint(), getFingerprintLength(), output);

        return(output.asString());
    }
}
