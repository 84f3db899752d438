/*
 * Computes an HMAC with a caller-supplied MessageDigest and a 64-byte block. normalizeKey has to
 * run first, because hmac reads key[0] through key[63] directly.
 */
package ValvoTo;

import java.security.MessageDigest;

class HmacUtil {
	private static final int BLOCK_SIZE = 64;
	private static final int IPAD = 0x36;
	private static final int OPAD = 0x5C;

	/**
	 * The result is digest(oPad followed by digest(iPad followed by data)), where each pad is the
	 * key XORed bytewise with its constant; a key shorter than 64 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static byte[] hmac(MessageDigest md, byte[] key, byte[] data) {
		// inner pad
		byte[] iPad = new byte[BLOCK_SIZE];
		for (int i = 0; i < BLOCK_SIZE; i++) {
			iPad[i] = (byte) (key[i] ^ IPAD);
		}
		// outer pad
		byte[] oPad = new byte[BLOCK_SIZE];
		for (int i = 0; i < BLOCK_SIZE; i++) {
			oPad[i] = (byte) (key[i] ^ OPAD);
		}
		// inner hash
		byte[] inner = new byte[BLOCK_SIZE + data.length];
		System.arraycopy(iPad, 0, inner, 0, BLOCK_SIZE);
		System.arraycopy(data, 0, inner, BLOCK_SIZE, data.length);
		byte[] innerHash = md.digest(inner);
		// outer hash
		byte[] outer = new byte[BLOCK_SIZE + innerHash.length];
		System.arraycopy(oPad, 0, outer, 0, BLOCK_SIZE);
		System.arraycopy(innerHash, 0, outer, BLOCK_SIZE, innerHash.length);
		byte[] result = md.digest(outer);
		return result;
	}

	/** Hash a key which is longer than 64 bytes */
	static byte[] normalizeKey(MessageDigest md, byte[] originalKey) {
		byte[] key = originalKey;
		// For example, with SHA-256 a 100-byte key becomes a 32-byte digest before it is padded.
		if (key.length > BLOCK_SIZE) {
			key = md.digest(key);
		}
		// The array starts zero-filled, so a shorter key is padded with zero bytes up to 64.
		byte[] result = new byte[BLOCK_SIZE];
		System.arraycopy(key, 0, result, 0, Math.min(BLOCK_SIZE, key.length));
		return result;
	}
}
