/*
 * Encrypts or decrypts a byte array in place. The whole buffer, read as big-endian 32-bit words,
 * is one block mixed with a four-word key. loadKey turns 16 key bytes into the int[4] that encrypt
 * and decrypt both take. Because the round count depends on the word count, decrypt undoes encrypt
 * only with the same key and a buffer of the same length. Trailing bytes beyond a multiple of four
 * are neither read nor changed.
 */
package ValvoTo;

// Corrected Block TEA: the buffer is processed as big-endian 32-bit words with a 128-bit key.
public class XteaCipher extends BlockCipherBase {
   private static int readInt(byte[] data, int offset) {
      // The masks strip the sign extension of each byte, so byte -1 contributes only 0xFF in its
      // own position.
      int value = data[offset] << 24 & -16777216;
      value |= data[offset + 1] << 16 & 16711680;
      value |= data[offset + 2] << 8 & '\uff00';
      value |= data[offset + 3] & 255;
      return value;
   }

   private static void writeInt(int value, byte[] data, int offset) {
      data[offset] = (byte)(value >>> 24);
      data[offset + 1] = (byte)(value >>> 16);
      data[offset + 2] = (byte)(value >>> 8);
      data[offset + 3] = (byte)value;
   }

   static void loadKey(byte[] keyBytes, int[] key) {
      for(int index = 0; index < 4; ++index) {
         key[index] = readInt(keyBytes, index * 4);
      }

   }

   static void encrypt(byte[] data, int[] key) {
      int wordCount = data.length >>> 2;
      // More words mean fewer rounds: 8 bytes (2 words) get 6 + 26 = 32 rounds, and 16 bytes (4
      // words) get 6 + 13 = 19.
      int rounds = 6 + 52 / wordCount;
      // A single word has no neighbour to mix with reversibly, so 4 to 7 bytes are rejected.
      if (wordCount < 2) {
         throw new IllegalArgumentException("at least 8 bytes are required");
      }
      int delta = -1640531527;
      int sum = 0;
      int[] words = new int[wordCount];

      for(int index = 0; index < words.length; ++index) {
         words[index] = readInt(data, index * 4);
      }

      int startIndex = 0;
      // z starts as the last word, so the first word's update already depends on the end of the
      // buffer.
      int z = words[wordCount - 1];

      for(; rounds > 0; --rounds) {
         sum += delta;
         int e = sum >>> 2 & 3;

         int p;
         for(p = 0; p < wordCount - 1; ++p) {
            int y = words[p + 1];
            // The key index p & 3 picks a key word by position, and e, taken from sum, changes
            // that choice from round to round.
            words[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
            z = words[p];
         }

         int y = words[0];
         // After the loop p equals wordCount - 1, so the last word uses that position's key index.
         // It takes the first word as its neighbour, wrapping round the buffer.
         words[wordCount - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
         z = words[wordCount - 1];
      }

      for(int index = 0; index < wordCount; ++index) {
         writeInt(words[index], data, index * 4);
      }

   }

   static void decrypt(byte[] data, int[] key) {
      int wordCount = data.length >>> 2;
      int rounds = 6 + 52 / wordCount;
      int delta = -1640531527;
      // Starts at the sum encrypt reached after the same number of rounds and steps back by delta
      // each round. The loop therefore runs exactly that many rounds and ends at 0, since int
      // overflow wraps the same way in both directions.
      int sum = -1640531527 * rounds;
      int[] words = new int[wordCount];

      for(int index = 0; index < words.length; ++index) {
         words[index] = readInt(data, index * 4);
      }

      int y = words[0];

      while(sum != 0) {
         int e = sum >>> 2 & 3;

         int p;
         // Words are restored in the reverse of encrypt's order, from last to second, each using
         // the neighbour y that was already restored.
         for(p = wordCount - 1; p > 0; --p) {
            int z = words[p - 1];
            words[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
            y = words[p];
         }

         int z = words[wordCount - 1];
         words[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
         y = words[0];
         sum -= delta;
      }

      for(int index = 0; index < wordCount; ++index) {
         writeInt(words[index], data, index * 4);
      }

   }
}
