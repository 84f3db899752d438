/*
 * A growable byte buffer that appends bytes at a write position, with length counting the bytes
 * written so far. When built with writeHeader true, the first four bytes are reserved and later
 * filled by writeHeader. Strings are written as raw bytes, either space-padded to a fixed width or
 * as zero-padded decimal numbers.
 */
package ValvoTo;

public class PacketBuffer {
	
	protected byte[] buffer = Bytes.EMPTY;
	
	protected int length = 0;
	
	protected int position = 0;
	
	/**
	 * Set once when the class loads; it stays null if CryptoUtils.createSink throws, because the
	 * exception is swallowed.
	 */
	protected static BinarySink converter = null;
	
	static {
		try {
			converter = CryptoUtils.createSink();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Joins two bytes big-endian into a value from 0 to 65535, for example 0x01 and 0x02 give 258.
	 */
	public static int toUnsignedShort(byte b1, byte b2) {
		return ((b1 & 0xFF) << 8) | (b2 & 0xFF);
	}
	
	/**
	 * Reserving four zero bytes makes position and length start at 4, which getPayloadLength
	 * subtracts back out.
	 */
	PacketBuffer(boolean writeHeader) {
		if (writeHeader) {
			writeBytes(new byte[4]);
		} else {
			this.buffer = Bytes.EMPTY;
		}
	}
	
	public byte[] getBuffer() {
		return this.buffer;
	}
	
	public int getPayloadLength() {
		return this.length - 4;
	}
	
	public byte[] getBytes() {
		// Returns the internal array itself when it is exactly full, otherwise a copy of the first
		// length bytes.
		if (length == buffer.length) return buffer;
		return StringUtil.copyRange(buffer,0,length);
	}
	
	/**
	 * Needs at least four bytes already in the buffer, so it is meant for buffers made with
	 * writeHeader true. The size comes from the low 24 bits of the array length, for example 300
	 * gives 0, 1 and 44 after the leading 16.
	 */
	public void writeHeader() throws SftpException {
		byte[] header = new byte[4];		
		header[0] = 16;
		header[1] = (byte)((buffer.length & 0x00ff0000) >> 16);
		header[2] = (byte)((buffer.length & 0x0000ff00) >> 8);
		header[3] = (byte)((buffer.length & 0x000000ff));
		for(int i = 0; i < header.length; i++) {
			buffer[i] = header[i];
		}
	}
	
	protected void ensureCapacity(int len) {
		// Grows to exactly the needed size with no spare room, so each write to a full buffer
		// copies the array; for length 10, buffer 10 and len 3 the new array holds 13 bytes.
		int remain = this.length + len - this.buffer.length;
		if (remain > 0) {
			byte[] dest = new byte[this.length + remain];
			System.arraycopy(this.buffer, 0, dest, 0, this.length);
			this.buffer = dest;
		}
	}
	
	public void writeBytes(byte[] data) {
		this.writeBytes(data, 0, data.length);
	}

	/**
	 * Position and length move forward together here, so each write appends after the previous
	 * one.
	 */
	public void writeBytes(byte[] data, int offset, int length) {
		this.ensureCapacity(length);
		System.arraycopy(data, offset, this.buffer, this.position, length);
		this.position += length;
		this.length += length;
	}
	
	/**
	 * Writes only the bytes from StringUtil.toBytes; no length prefix is added.
	 */
	public void writeLengthEncodedString(String value) {
		byte[] data = StringUtil.toBytes(value);
	    this.ensureCapacity(data.length);
		this.writeBytes(data);
	}
	
	/**
	 * Width is counted in characters, and shorter values are padded on the right, so "ab" with len
	 * 4 becomes "ab  "; longer values fail with code 202.
	 */
	public void writeFixedString(String value, int len, String description) throws SftpException {
		// Check the length to ensure it isn't greater than the fixed width.
		if (value.length() > len) {
			throw new SftpException(202, description + " is too long.  Must be no larger than " + len + " characters.");
		} else {
			while (value.length() < len) {
				value += " ";
			}
			this.writeLengthEncodedString(value); 
		}
	}
	
	/**
	 * Pads on the left with zeros, so 42 with len 5 is written as "00042".
	 */
	public void writeZeroPaddedNumber(long value, int len, String description) throws SftpException {
		String text = "" + value;
		if (text.length() > len) {
			throw new SftpException(202, description + " value is too large.");
		} else {
			while (text.length() < len) {
				text = "0" + text;
			}
			this.writeLengthEncodedString(text);
		}
	}
	
	/**
	 * Only the low 8 bits survive the cast, so 300 is written as 44.
	 */
	public void writeUnsignedByte(int value) {
		this.writeByte((byte)value);
	}
	
	public void writeByte(byte value) {
		this.ensureCapacity(1);
		this.buffer[this.position++] = value;
		this.length++;
	}	
}
