/*
 * A signature subpacket carrying a 32-bit flags value and a name/value pair of byte strings.
 * encodeBody writes the flags in four bytes, the two encoded lengths in two bytes each, then the
 * name and value bytes, and decodeBody reads that layout back. Every getter calls ensureDecoded
 * before reading a field.
 */
package ValvoTo;

class FlagsValueAttribute extends SignatureSubpacket {
    private int flags;
    private ByteBuilder attrName = new ByteBuilder();
    private ByteBuilder attrValue = new ByteBuilder();

    
    public FlagsValueAttribute() {
        init(20, false);
        
        flags = 0;
    }

    
    public int getFlags() {
        ensureDecoded();
        return(flags);
    }

    
    public String getAttrName() {
        ensureDecoded();
        return(attrName.getString());
    }

    
    public String getAttrValue() {
        ensureDecoded();
        return(attrValue.getString());
    }

    
    @Override
    protected void encodeBody(ByteBuilder b)
        throws SftpException {
        // Name and value are written to scratch buffers first, so their encoded lengths are known
        // before the header is written.
        ByteBuilder scratch1 = new ByteBuilder();
        ByteBuilder scratch2 = new ByteBuilder();
        
        writeString(scratch1, attrName.getString());
        writeString(scratch2, attrValue.getString());

        // 4-byte flags, then the 2-byte lengths of name and value
        writeNumber(b, flags, 4);
        writeNumber(b, scratch1.length(), 2);
        writeNumber(b, scratch2.length(), 2);
        
        b.append(scratch1.getBytes(), scratch1.length());
        b.append(scratch2.getBytes(), scratch2.length());
    }
    
    
    @Override
    protected void decodeBody()
        throws SftpException {
        // Both lengths come before both strings, so both must be read before either string.
        flags = readNumber(4);

        int strLen1 = readNumber(2);
        int strLen2 = readNumber(2);

        attrName.clear();
        readBytes(attrName, strLen1);

        attrValue.clear();
        readBytes(attrValue, strLen2);
    }
    
    
    @Override
    public String toString() {
        // Called for the header text that super.toString leaves in output; this method then
        // appends the flags, name and value.
        super.toString();
        
        output.append("\r\n\t\t\tFlags: ");
        output.append(getFlags());
        output.append("\r\n\t\t\tName: ");
        output.append(getAttrName());
        output.append("\r\n\t\t\tValue: ");
        output.append(getAttrValue());

        return(output.asString());
    }
}
