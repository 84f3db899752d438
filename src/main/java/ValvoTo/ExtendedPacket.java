/*
 * Encodes and decodes a tagged composite element made of a header, an optional variant block
 * chosen by the header's type, a trailer and an extension.
 */
package ValvoTo;

class ExtendedPacket extends Element
{
    PacketHeader header = new PacketHeader();

	VariantZeroBlock variantZero = new VariantZeroBlock();
	
	VariantTwoBlock variantTwo = new VariantTwoBlock();

	TrailerBlock trailer = new TrailerBlock();
	
	ExtensionBlock extension = new ExtensionBlock();

	public ExtendedPacket() {
		tag = 48;
	}

	@Override
	public void encode(AsnReader asnWriter) throws SftpException {
	    // 把数据放到临时的 buffer 中
        AsnReader buffer = new AsnReader();
        header.encode(buffer);

        // Only types 0 and 2 carry a variant block; any other type goes straight to the trailer.
        if(header.type == 0) {
        	variantZero.encode(buffer);
        } else if(header.type == 2) {
        	variantTwo.encode(buffer);
        }
        
        trailer.encode(buffer);
        extension.encode(buffer);
        
        // The blocks are buffered first, so the whole content can be wrapped under this element's
        // tag before it is written.
        buffer.wrap(this.tag);

        asnWriter.write(buffer.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
	    offset = header.decode(data, offset);
	    // Decoding stops at the first invalid block and returns the offset reached; finishDecode
	    // runs only when every block is valid.
	    if(!header.valid)
	    	return offset;
	    
	    if(header.type == 0) {
	    	offset = variantZero.decode(data, offset);
		    if(!variantZero.valid)
		    	return offset;
	    } else if(header.type == 2) {
	    	offset = variantTwo.decode(data, offset);
		    if(!variantTwo.valid)
		    	return offset;
	    }
        
	    offset = trailer.decode(data, offset);
	    if(!trailer.valid)
	    	return offset;
	    
	    offset = extension.decode(data, offset);
	    if(!extension.valid)
	    	return offset;
	    
        return finishDecode(data, offset);
	}
}
