/*
 * Derives a key from a password and salt with PBKDF2, using an HMAC chosen by name (HMACSHA1
 * unless set) as the pseudo-random function. Callers set the password, salt, iteration count and
 * key size in bits, then call deriveKey, which builds the PRF through CryptoUtils and hands
 * everything to deriveKeyBytes. That method splits the output into MAC-sized blocks computed by
 * computeBlock and truncates their concatenation to the key length.
 */
package ValvoTo;

public class Pbkdf2KeyGenerator {
   private static byte[] EMPTY_BYTES = new byte[0];
   private String macAlgorithm = "HMACSHA1";
   private byte[] password = new byte[0];
   private byte[] salt = new byte[0];
   private int iterationCount;
   private int keySize;
   private byte[] derivedKey;

   public String getMacAlgorithm() {
      return this.macAlgorithm;
   }

   public void setMacAlgorithm(String algorithm) {
      this.macAlgorithm = algorithm;
   }

   public byte[] getPassword() {
      return this.password;
   }

   public void setPassword(byte[] password) {
      this.password = password;
   }

   public byte[] getSalt() {
      return this.salt;
   }

   public void setSalt(byte[] salt) {
      this.salt = salt;
   }

   public int getIterationCount() {
      return this.iterationCount;
   }

   public void setIterationCount(int iterationCount) {
      this.iterationCount = iterationCount;
   }

   public int getKeySize() {
      return this.keySize;
   }

   public void setKeySize(int keySize) {
      this.keySize = keySize;
   }

   public byte[] deriveKey() throws CommandException {
      return this.deriveKeyBytes(CryptoUtils.createPrf(this.getMacAlgorithm()), this.getPassword(), this.getSalt(), this.getIterationCount(), this.getKeySize());
   }

   /**
    * kLong is the key size in bits, while k and l are in bytes. Example: a 256-bit key with a
    * 160-bit MAC gives k 32, l 20, ceilDiv 2 blocks and a 40-byte T, whose first 32 bytes become
    * the key. The result is also kept in derivedKey, and that same array is returned.
    */
   public byte[] deriveKeyBytes(Prf prf, byte[] pBytes, byte[] sBytes, int cLong, int kLong) throws CommandException {
      int k = kLong / 8;
      int l = CryptoUtils.getMacLength(prf) / 8;
      this.derivedKey = new byte[k];
      if ((double)k > (Math.pow(2.0D, 32.0D) - 1.0D) * (double)l) {
         throw new SftpException(200, "derived key too long");
      } else {
         // A null password or salt is treated as empty.
         if (pBytes == null) {
            pBytes = EMPTY_BYTES;
         }

         if (sBytes == null) {
            sBytes = EMPTY_BYTES;
         }

         int i = this.ceilDiv(k, l);
         byte[] T = new byte[i * l];
         int Ti_offset = 0;

         for(int count = 0; count < i; Ti_offset += l) {
            computeBlock(prf, pBytes, sBytes, cLong, count, T, Ti_offset);
            ++count;
         }

         CollectionUtil.copyBytes(T, 0, this.derivedKey, 0, k);
         return this.derivedKey;
      }
   }

   private static void computeBlock(Prf prf, byte[] pBytes, byte[] sBytes, int cLong, int blockNum, byte[] Ti, int Ti_offset) throws CommandException {
      // The block number written after the salt is 1-based, so block index 0 is written as 1.
      ++blockNum;
      int i = 0;
      byte[] Ui_1 = new byte[sBytes.length + 4];
      CollectionUtil.copyBytes(sBytes, 0, Ui_1, 0, sBytes.length);
      // big-endian block index appended to the salt
      Ui_1[sBytes.length + i++] = (byte)((blockNum & -16777216) >> 24);
      Ui_1[sBytes.length + i++] = (byte)((blockNum & 16711680) >> 16);
      Ui_1[sBytes.length + i++] = (byte)((blockNum & '\uff00') >> 8);
      Ui_1[sBytes.length + i++] = (byte)(blockNum & 255);
      byte[] Uj = new byte[CryptoUtils.getMacLength(prf) / 8];

      // Each round keys the PRF with the password, MACs the previous U (first the salt plus block
      // number) and XORs the output into Uj, which starts at zero.
      for(i = 0; (long)i < (long)cLong; ++i) {
         prf.reset();
         CryptoUtils.initKey(prf, pBytes);
         prf.update(Ui_1, 0, Ui_1.length);
         Ui_1 = CryptoUtils.doFinal(prf);
         xorInto(Uj, Ui_1);
      }

      CollectionUtil.copyBytes(Uj, 0, Ti, Ti_offset, Uj.length);
   }

   private static void xorInto(byte[] X, byte[] Y) {
      for(int i = 0; i < X.length; ++i) {
         X[i] = (byte)(X[i] ^ Y[i]);
      }

   }

   private int ceilDiv(int x, int y) {
      return x / y + (x % y > 0 ? 1 : 0);
   }
}
