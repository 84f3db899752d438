/*
 * Converts the inherited nextWord stream to bytes and byte data to words. feed keeps the last
 * word's bytes in block, with blockPos counting those used, so successive calls continue one byte
 * stream.
 */
package ValvoTo;

public class HashAccumulator extends BlockHashBase
{
	private byte[] block = new byte[4];
	private int blockPos = 0;

	/**
	 * Leftover bytes are used before new words. For example, a 6-byte request takes two words and
	 * leaves blockPos 2, so a following 1-byte request copies byte 2 of that word and calls
	 * nextWord not at all.
	 */
	public void feed(byte out[])
	{
		if (out == null || out.length == 0)
			return;
		int count = 0;
		int pos = 0;
		byte[] tempb = block;
		if (blockPos > 0)
		{
			count = out.length - pos < (4 - blockPos) ? out.length - pos : (4 - blockPos);
			System.arraycopy(block, blockPos, out, 0, count);
			pos += count;
			blockPos += count;
		}

		int chunk = 0;
		count = out.length - pos;
		while (count > 0)
		{
			writeIntBigEndian(nextWord(), tempb, 0);
			chunk = count > 4 ? 4 : count;
			System.arraycopy(tempb, 0, out, pos, chunk);
			pos += chunk;
			blockPos += chunk;
			count = out.length - pos;
		}
		block = tempb;
		blockPos = blockPos % 4;
	}

	/**
	 * Zero-pads to whole 4-byte words and passes them big-endian to addWords: 5 bytes give 2
	 * words, the second being one data byte then three zeros. Null or empty input adds nothing.
	 */
	public void digest(byte data[])
	{
		if (data == null || data.length == 0)
			return;
		// Pad with zeros
		byte[] padded = new byte[(data.length + 3) / 4 * 4];
		System.arraycopy(data, 0, padded, 0, data.length);
		int[] results = new int[(data.length + 3) / 4];
		for (int i = 0; i < results.length; i++)
		{
			results[i] |= readIntBigEndian(padded, i * 4);
		}
		addWords(results);
	}

	/**
	 * Helper function to write a 32 bit integer into the byte array.
	 */
	private static void writeIntBigEndian(int value, byte buf[], int offset)
	{
		buf[offset++] = (byte) (value >>> 24);
		buf[offset++] = (byte) (value >>> 16);
		buf[offset++] = (byte) (value >>> 8);
		buf[offset++] = (byte) value;
	}

	/**
	 * Helper function to read a 32 bit integer from the byte array.
	 */
	private static int readIntBigEndian(byte buf[], int offset)
	{
		int value = ((buf[offset++] & 0xff) << 24 | (buf[offset++] & 0xff) << 16 | (buf[offset++] & 0xff) << 8 | (buf[offset++] & 0xff));
		return value;
	}

}
