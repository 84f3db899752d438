/*
 * Element for a tag-0x30 structure of nine value fields in fixed order, plus an optional trailing
 * SEQUENCE. Encoding writes the fields into a scratch reader, then applies the outer tag and
 * copies the bytes out. Decoding parses the same fields in the same order and stops early,
 * returning the current offset, once any field is not fully decoded. The padding is probed only
 * once, on the first decode that reaches the end of the payload with bytes left over.
 */
package ValvoTo;

class MessageDecoder extends Element
{
	FlagsElement flags = new FlagsElement();
	ValueElement msgLength = new ValueElement();
	ValueElement msgID = new ValueElement();
	ValueElement ts = new ValueElement();
	ValueElement checksum = new ValueElement();
	ValueElement nodeID = new ValueElement();
	ValueElement reserved = new ValueElement();
	ValueElement status = new ValueElement();
	ValueElement payload = new ValueElement();
	OptionalElement padding = new OptionalElement();

	public MessageDecoder()
	{
		tag = 0x30;
	}

	@Override
	public void writeTo(AsnReader berOut) throws SftpException
	{
		// We have to output at the end because we don't know the length in advance.
		AsnReader temp = new AsnReader();

		flags.writeTo(temp);
		msgLength.writeTo(temp);
		msgID.writeTo(temp);
		ts.writeTo(temp);
		checksum.writeTo(temp);
		nodeID.writeTo(temp);
		reserved.writeTo(temp);
		status.writeTo(temp);
		payload.writeTo(temp);

		if(padding.isPresent())
		{
			// Padding (otherPrimeInfos) is a SEQUENCE, tag 0x30, as checkPadding expects.
			padding.setTag(0x30);
			padding.writeTo(temp);
		}

		temp.applyTag(tag);
		berOut.write(temp.toByteArray());
	}

	/**
	 * Set once checkPadding has run, so later decodes reuse the earlier decision about padding.
	 */
	private boolean init = false;
	@Override
	protected int decode(byte[] data, int off)
	{
		off = flags.parse(data, off);
		if( !flags.decoded ) return off;

		off = msgLength.parse(data, off);
		if( !msgLength.decoded ) return off;

		off = msgID.parse(data, off);
		if( !msgID.decoded ) return off;

		off = ts.parse(data, off);
		if( !ts.decoded ) return off;

		off = checksum.parse(data, off);
		if( !checksum.decoded ) return off;

		off = nodeID.parse(data, off);
		if( !nodeID.decoded ) return off;

		off = reserved.parse(data, off);
		if( !reserved.decoded ) return off;

		off = status.parse(data, off);
		if( !status.decoded ) return off;

		off = payload.parse(data, off);
		if( !payload.decoded ) return off;

		if(!init)
		{
			// Only bytes left after the payload can hold padding; with none, decoding finishes
			// without probing and init stays false.
			if(off < data.length)
			{
				checkPadding(data, off);
			}
			else
			{
				return finishDecode(data, off);
			}
		}

		if(padding.isPresent())
		{
			off = padding.parse(data, off);
		}

		return finishDecode(data, off);

	}

	private void checkPadding(byte[] data, int off)
	{
		// Reads the tag at off without moving the offset, so padding.parse starts at the same
		// position; only tag 0x30 marks padding as present.
		int tag = readTag(data, off);
		if( tag == 0x30 )
		{
			padding.setPresent(true);
		}

		init = true;
	}


}
