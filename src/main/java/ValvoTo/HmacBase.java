package ValvoTo;

/**
 * HMAC of the form H((K^opad) || H((K^ipad) || message)), over a named hash algorithm.
 */
abstract class HmacBase extends MacBase {
  private boolean started = false;

  private HashAlgorithm innerDigest = null;
  private HashAlgorithm outerDigest = null;

  private String algorithm;
  private byte[] innerPad;
  private byte[] outerPad;
  private byte[] buffer = null;
  private int bufferLength = 0;

  /**
   * Pads are one hash block long: 64 bytes here, 128 bytes for SHA384 and SHA512.
   */
  private int blockSize = 64; // default to 512 bits

  protected HmacBase(String algorithm, byte[] key) throws CommandException {
    // The block size must be known before setKey, which sizes the pads and compares the key length
    // against it.
    setBlockSize(algorithm);
    init(algorithm);
    setKey(key);
  }

  /**
   * Set Block Size (required)
   * 
   * @param algorithm - The hash algorithm to use
   */
  public void setBlockSize(String algorithm) throws CommandException {
    if (StringUtil.sameAlgorithm(algorithm, "SHA1")) {
      blockSize = 64;
    } else if (StringUtil.sameAlgorithm(algorithm, "SHA224")) {
      blockSize = 64;
    } else if (StringUtil.sameAlgorithm(algorithm, "SHA256")) {
      blockSize = 64;
    } else if (StringUtil.sameAlgorithm(algorithm, "SHA384")) {
      blockSize = 128;
    } else if (StringUtil.sameAlgorithm(algorithm, "SHA512")) {
      blockSize = 128;
    } else if (StringUtil.sameAlgorithm(algorithm, "MD5")) {
      blockSize = 64;
    } else if (StringUtil.sameAlgorithm(algorithm, "RIPEMD160")) {
      blockSize = 64;
    } else {
      // Unsupported names throw before any digest is created.
      throw new CommandException("Keyed hash algorithm " + algorithm + " is not supported.");
    }

    // create the padding arrays
    innerPad = new byte[blockSize];
    outerPad = new byte[blockSize];
  }

  /**
   * Init. This method (re)sets the hasher for a specific algorithm.
   * 
   * @param algorithm - The hash algorithm to use (Required)
   */
  public void init(String algorithm) throws CommandException {

    this.algorithm = algorithm;
    this.innerDigest = createDigest(this.algorithm);
    this.outerDigest = createDigest(this.algorithm);

    // init clears started, so a key can be set again afterwards.
    started = false;

    digestBits = CryptoUtils.getDigestSize(this.outerDigest);
    // digestBits comes from the digest, so SHA256 gives 256 bits and a 32-byte output.
    output = new byte[digestBits / 8];
  }

  protected HashAlgorithm createDigest(String algorithm) throws CommandException {
    return CryptoUtils.getHashAlgorithm(algorithm);
  }

  /**
   * Key Hash calculation.
   * 
   * @param key - the shared secret key used in generating the HMAC variant.
   */
  @Override
  public void setKey(byte[] key) throws CommandException {
    // The key is fixed once data has been fed. doFinal does not clear started, so reset or init is
    // needed first.
    if (started) {
      throw new CommandException("Cannot set key once hashing has begun.");
    }

    if (key == null) {
      // A null key acts as an empty key, so the pads become plain 0x36 and 0x5C bytes.
      this.key = new byte[0];
    } else if (key.length > blockSize) // to big, hash it
    {
      // Keys longer than a block are replaced by their digest. For example, a 100-byte key under
      // SHA256 becomes 32 bytes.
      this.key = innerDigest.digest(key);
    } else // just use it
    {
      // The key is cloned so later changes to the caller's array do not change the pads.
      this.key = key.clone();
    }

    // create the inner and outer pads, a block size worth of bytes:
    // the key zero padded to the block size, XORed with 0x36 (ipad)
    // for the inner pad and with 0x5C (opad) for the outer pad.

    // zero out pads
    for (int i = 0; i < blockSize; i++) {
      // The pads are zeroed first because a later, shorter key would otherwise leave bytes from
      // the earlier key.
      innerPad[i] = outerPad[i] = 0;
    }

    // copy in the key
    System.arraycopy(this.key, 0, innerPad, 0, this.key.length);
    System.arraycopy(this.key, 0, outerPad, 0, this.key.length);

    for (int i = 0; i < blockSize; i++) {
      // XOR with the bytes
      innerPad[i] ^= 0x36;
      outerPad[i] ^= 0x5C;
    }

  }

  @Override
  public void reset() throws CommandException {
    started = false;
    bufferLength = 0;
    // prepare the inner digest
    innerDigest.reset();
    outerDigest.reset();
  }

  @Override
  protected void update(byte[] hash, int offset, int count) throws CommandException {

    // The first update seeds the inner digest with the ipad block.
    if (!started) {
      // prepare the inner digest
      innerDigest.reset();
      // prepend the inner hash pad to the inner digest
      innerDigest.updateCopy(innerPad, 0, blockSize, innerPad, 0);
      // create the buffer
      buffer = new byte[blockSize];
      // flag as started
      started = true;
    }

    int bytesCopied = 0;
    // Input is collected into whole blocks. Each full block goes to the inner digest, and the
    // partial tail waits for doFinal. For example, 100 bytes with 64-byte blocks feeds one block
    // and holds 36 bytes.
    while (bytesCopied < count) {
      int amountToCopy = Math.min((buffer.length - bufferLength), (count - bytesCopied));
      System.arraycopy(hash, offset + bytesCopied, buffer, bufferLength, amountToCopy);
      bufferLength += amountToCopy;
      bytesCopied += amountToCopy;
      if (bufferLength == buffer.length) {
        innerDigest.updateCopy(buffer, 0, buffer.length, buffer, 0);
        bufferLength = 0;
      }
    }
  }

  @Override
  protected byte[] doFinal() throws CommandException {
    innerDigest.digestPart(buffer, 0, bufferLength);
    bufferLength = 0;
    byte[] result = CryptoUtils.finishDigest(innerDigest);
    // The outer digest is rebuilt on every call: opad block first, then the inner result.
    outerDigest.reset();
    outerDigest.updateCopy(outerPad, 0, blockSize, outerPad, 0);
    outerDigest.digestPart(result, 0, result.length);
    result = CryptoUtils.finishDigest(outerDigest);
    System.arraycopy(result, 0, output, 0, digestBits / 8);
    // The same output array is returned every time, so the next doFinal overwrites it.
    return output;
  }
}
