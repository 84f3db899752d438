/*
 * XORs a buffer in place with bytes drawn from a key stream; decrypting is the same operation,
 * since XOR with the same stream bytes restores the input.
 */
package ValvoTo;

public class XorCipher extends CipherBase
{
    static void xorWithKeystream(byte[] dst, KeyStream sb)
    {
        byte[] streamBytes = new byte[dst.length];
        
        sb.nextBytes(streamBytes);
        
        for (int i = 0; i != dst.length; ++i)
        {
            dst[i] ^= streamBytes[i];
        }
    }
    
    static void xorDecrypt(byte[] dst, KeyStream sb)
    {
        // xor is symmetric, so can use the same method
        xorWithKeystream(dst, sb);
    }
}
