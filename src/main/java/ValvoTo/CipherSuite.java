/*
 * Sets up a 64-bit-block cipher provider with a default key of 128 bits. Its encryptor and
 * decryptor each receive the key, the IV and the current mode, padding and feedback settings.
 */
package ValvoTo;

public class CipherSuite extends DefaultMetadataProvider
{
  public CipherSuite()
  {
    // Legal keys run from 40 or 112 bits, chosen by the export flag, up to 128 bits in 8-bit
    // steps.
    this.legalKeySizes = new SizeRange[] { new SizeRange(ExportPolicy.limitedKeySizes ? 40 : 112, 128, 8) };
    this.legalBlockSizes = new SizeRange[] { new SizeRange(64, 64, 0) };
    this.blockSizeBits = 64;
    this.feedbackSizeBits = 64;
    this.keySizeBits = 128;
    this.cipherMode = 1;
    this.paddingMode = 1;
  }

  @Override
  public Rc4Cipher2 createEncryptor(byte[] key, byte[] iv)
    throws CommandException
  {
    return new BlockEncryptor(key, iv, this.cipherMode, this.paddingMode, this.feedbackSizeBits);
  }

  @Override
  public Rc4Cipher2 createDecryptor(byte[] key, byte[] iv)
    throws CommandException
  {
    return new BlockDecryptor(key, iv, this.cipherMode, this.paddingMode, this.feedbackSizeBits);
  }

  @Override
  public void generateKey()
    throws CommandException
  {
    // Sizes are kept in bits, so the default 128-bit key gives 16 random bytes and the 64-bit IV
    // below gives 8 bytes.
    setKey(CryptoUtils.randomBytes(this.keySizeBits / 8));
  }

  @Override
  public void generateIv()
    throws CommandException
  {
    setIv(CryptoUtils.randomBytes(this.blockSizeBits / 8));
  }

  @Override
  public void setKey(byte[] key)
    throws CommandException
  {
    super.setKey(key);
  }
}
