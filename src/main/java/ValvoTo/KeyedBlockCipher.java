/*
 * Keys the BlockCipherCore routines for a block transform. The key is expanded once into a
 * four-int schedule, and each block is then encrypted or decrypted with the chosen round count.
 */
package ValvoTo;

class KeyedBlockCipher extends BlockCipherTransform
{
  private int[] keySchedule = new int[4];

  private int rounds = 32;

  KeyedBlockCipher(byte[] key, byte[] iv, int mode, int padding, int rounds, int feedbackSize)
  {
    super(iv, 8, 8, mode, padding, feedbackSize);

    BlockCipherCore.expandKey(key, this.keySchedule);
    this.rounds = rounds;
    this.canTransformMultipleBlocks = true;
    this.canReuseTransform = true;
  }

  @Override
  protected void transformBlock()
    throws Exception
  {
    // Operation codes 4 and 3 encrypt; any other code decrypts.
    if ((this.operation == 4) || (this.operation == 3))
      BlockCipherCore.encryptBlock(this.block, this.keySchedule, this.rounds); else
      BlockCipherCore.decryptBlock(this.block, this.keySchedule, this.rounds);
  }
}
