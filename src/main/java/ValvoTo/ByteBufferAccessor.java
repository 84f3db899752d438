/*
 * Implements the codec's encode and decode by handing the address and byte range straight to
 * ByteUtils.putLong and ByteUtils.getLong.
 */
package ValvoTo;

class ByteBufferAccessor extends NumberCodec {
	@Override
	public void encode(long address, byte[] data, int offset, int size) {
		ByteUtils.putLong(address, data, offset, size);
	}

	@Override
	public long decode(byte[] data, int offset, int size) {
		return ByteUtils.getLong(data, offset, size);
	}
}
