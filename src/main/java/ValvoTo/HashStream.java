package ValvoTo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Class that provides hash capabilities for streams of data and files.
 * The hash class should be used when you encounter huge amount of data, or
 * huge files to hash.  Progress notification and file reading are provided in
 * this class.
 */
public class HashStream
    extends Bytes
{

  protected ProgressListener listener = null;

  // Helpers.
  protected InputStream input = null; // If not null, will hash from InputStream.
  protected ByteString sourceFile = new ByteString();
  protected ByteData dataBuffer = new ByteData();
  private ByteString hashBuffer = new ByteString();
  private ByteString hmacKey = new ByteString();
  private int algorithm;
  protected HashAlgorithm digest;
  private MacAlgorithm hmac;

  private int state; // (0: digest ready | 1: HMAC needs key | 2: HMAC keyed | 3: HMAC finished | 4: digest finished)
  private long totalLength;
  private long processedLength;
  private boolean useRawOutput;
  private boolean platformHash = false;
  private boolean ownsInput = false;
  private boolean closeInputAfter;
  private int sha3Version;

  /** 构造HashStream对象 */
  public HashStream(Object listenerObj, Object streamObj)
  {
    super(streamObj);
    if (listenerObj instanceof ProgressListener)
      listener = (ProgressListener) listenerObj;
    initialize();
    closeInputAfter = true;
    sha3Version = 1;
  }

  /** Returns the data set on this instance.
   * @return The bytes to hash.
   */
  public byte[] getDataBytes()
  {
    return dataBuffer.getBytes();
  }

  /** Sets the data bytes to hash.
   * @param dataBytes The bytes to hash.
   */
  public void setDataBytes(byte[] dataBytes)
  {
    dataBuffer.setBytes(dataBytes);
  }

  /** Returns the source file specified.
   * @return The source file specified.
   */
  public String getSourceFile()
  {
    return sourceFile.getString();
  }

  /** Sets the source file to hash.
   * @param sourceFile The source file to hash.
   */
  public void setSourceFile(String sourceFile)
  {
    this.sourceFile.setString(sourceFile);
  }

  /** Returns the hash value, converted according to the raw output setting. */
  public byte[] getDigest()
  {
    boolean rawOut = this.useRawOutput;
    // This compares the stored length with the hash size in bytes; for SHA-256 that is 256/8 = 32.
    // A buffer of that length holds raw bytes, and its hex form would be 64 characters.
    boolean rawRequired = hashBuffer.length() != (getHashSize() / 8);
    // We must convert one way or the other (if engine doesn't match settings).
    if (rawOut || rawRequired)
    {
      ByteString hb = new ByteString();
      hb.copyFrom(hashBuffer.getBytes(), hashBuffer.length());
      // With useRawOutput set, raw bytes are replaced by their hex encoding. With it cleared, a
      // buffer of any other length is hex-decoded. The conversion rewrites hashBuffer in place, so
      // later calls see the converted value.
      if (rawOut && !rawRequired)
      {
        hashBuffer.clear();
        Utils.hexEncode(hb.getBytes(), hb.length(), hashBuffer);
      }
      else if (!rawOut && rawRequired)
      {
        hashBuffer.clear();
        Utils.hexDecode(hb.getString(), hashBuffer);
      }
    }
    return hashBuffer.getBytes();
  }

  /** Sets the algorithm to use.
   * @param algorithm The algorithm to use.
   */
  public void setAlgorithm(int algorithm)
  {
    this.algorithm = algorithm;
    initDigestEngine();
  }

  /** Get the hash algorithm in use.
   * @return The hash algorithm.
   */
  public int getAlgorithm()
  {
    return algorithm;
  }

  /** Sets the HMAC key to be used.
   * @param key The key to be used for the HMAC.
   */
  public void setHmacKey(byte[] key)
  {
    hmacKey.setBytes(key);
  }

  /** Returns the HMAC key in use.
   * @return The key used for the HMAC.
   */
  public byte[] getHmacKey()
  {
    return hmacKey.getBytes();
  }

  /** Sets whether or not to use the raw output.
   * @param useRaw If true, raw output is used.
   */
  public void setUseRawOutput(boolean useRaw)
  {
    useRawOutput = useRaw;
  }

  /** Will return the raw output setting.
   * @return boolean The raw output setting.
   */
  public boolean isUseRawOutput()
  {
    return useRawOutput;
  }

  /** Returns the size of the hash in bits.
   * @return The size of the hash in bits.
   */
  public int getHashSize()
  {
    // States 0 and 4 belong to plain digests; every other state belongs to the HMAC engine.
    if (state == 0 || state == 4)
      return CryptoUtils.getDigestSize(digest);
    return CryptoUtils.getMacSize(hmac);
  }

  /** Sets the platform hash flag.
   * @param usePlatformHash If true, the platform hash implementation is used.
   */
  public void setPlatformHash(boolean usePlatformHash)
  {
    // The engine is rebuilt only on an actual change, because rebuilding discards any hash in
    // progress and resets the state.
    if (usePlatformHash != platformHash)
    {
      platformHash = usePlatformHash;
      initDigestEngine();
    }
  }

  /** Compute hash from the InputStream.
   */
  public void digestStream()
      throws SftpException
  {
    // The stream is read in 256 KB chunks. The final empty update finishes the hash, and the input
    // is closed or released even on failure.
    int L = 256;
    byte[] buff = new byte[L * 1024];
    hashBuffer.clear();
    openInput();
    try
    {
      int readLen = 0;
      do
      {
        readLen = input.read(buff);
        if (readLen > 0)
          update(ByteArrays.slice(buff, 0, readLen), false);
        updateProgress(readLen);
      }
      while (readLen > 0);
      update(emptyBytes, true);
    }
    catch (IOException e)
    {
      throw new SftpException(104, "An I/O exception has occurred: " +
          SftpException.describe(e));
    }
    finally
    {
      closeInput();
    }
  }

  /** Digests the given bytes; when isLast is true the hash is finalized.
   */
  public byte[] update(byte[] data, boolean isLast)
  {
    // First, get the data bytes and validate some parameters.
    int len = data.length;
    // The buffer is cleared on every call, so only the call with isLast set returns the hash.
    // Intermediate calls return the empty buffer.
    hashBuffer.clear();

    // Reinitialize the digest instance, if the hash is complete.
    try
    {
      // A finished run is reset here, so the object can start a new hash without calling reset().
      if (state == 4)
      {
        digest.reset();
        state = 0;
      }
      else if (state == 3)
      {
        hmac.reset();
        state = 1;
      }
    }
    catch (CommandException e)
    {
      throw new SftpException(e);
    }

    // Ensure that the HMAC is initialized.
    if (state == 1)
    {
      // The key is applied lazily at the first update of each HMAC run. After a finished run
      // (state 3 back to 1), the current key is applied again.
      try
      {
        CryptoUtils.setMacKey(hmac, hmacKey.getBytes());
      }
      catch (CommandException e)
      {
        throw new SftpException(e);
      }
      state = 2;
    }

    // Apply the SHA3 version for the SHA3 algorithms.
    else if (state == 0 && algorithm <= 20 && algorithm >= 17)
    {
      ((Sha3Digest) digest).setVersion(sha3Version);
    }

    // Get ready for output, or just update the digest.
    if (isLast)
    {
      // The last Bytes chunk to be hashed, for either hash type.
      try
      {
        // The last chunk also finishes the engine. States 3 and 4 mark the result as complete so
        // that the next update restarts.
        if (state == 2)
        {
          hmac.update(data, 0, len);
          hashBuffer.setBytes(CryptoUtils.finishMac(hmac));
          state = 3;
        }
        else
        {
          digest.update(data, 0, len);
          hashBuffer.setBytes(CryptoUtils.finishDigest(digest));
          state = 4;
        }
      }
      catch (Exception e)
      {
        throw new SftpException(0, SftpException.describe(e));
      }
    }
    else
    {
      try
      {
        if (state == 2)
          hmac.transform(data, 0, len, null, 0);
        else
          digest.transform(data, 0, len, null, 0);
      }
      catch (Exception e)
      {
        throw new SftpException(0, SftpException.describe(e));
      }
    }

    return hashBuffer.getBytes();
  }

  /** Reset this object.
   */
  public void reset()
  {
    initialize();
  }

  /** Sets the input stream.
   */
  public void setInputStream(InputStream input)
  {
    this.input = input;
  }

  /** Get or set a configuration setting.
   * @param name The setting requested.
   * @return The value requested as a string.
   */
  @Override
  protected String getAttribute(ConnectionSetting name)
      throws SftpException
  {
    // This is both getter and setter: with only a flag it returns the value, and otherwise it
    // stores the value and returns "".
    if (name.nameEquals("HashSize") && name.isFlagOnly())
      return "" + getHashSize();
    else if (name.nameEquals("SHA3Version"))
    {
      if (name.isFlagOnly())
        return "" + sha3Version;
      sha3Version = name.getIntValue();
    }
    else if (name.nameEquals("CloseInputStreamAfterProcessing"))
    {
      if (name.isFlagOnly())
        return "" + closeInputAfter;
      closeInputAfter = name.getBooleanValue();
    }
    else if (name.nameEquals("UseFIPSCompliantAPI"))
    {
      if (name.isFlagOnly())
        return super.getAttribute(name);
      // The engine is rebuilt only when the FIPS flag actually changes; the base class stores the
      // new value.
      if (Bytes.useFipsApi != name.getBooleanValue())
      {
        super.getAttribute(name);
        initDigestEngine();
      }
    }
    else if (name.nameEquals("UsePlatformHash"))
    {
      if (name.isFlagOnly())
        return platformHash ? "True" : "False";
      setPlatformHash(name.getBooleanValue());
    }
    else
      return super.getAttribute(name);
    return "";
  }

  protected void initialize()
      throws SftpException
  {
    // Algorithm 2 selects SHA-256 in initDigestEngine. closeInputAfter and sha3Version are set in
    // the constructor and are not restored by reset().
    algorithm = 2;
    initDigestEngine();
    hmacKey.clear();
    dataBuffer.clear();
    sourceFile.clear();
    hashBuffer.clear();
    // This also drops a stream given through setInputStream, so it must be set again after
    // reset().
    closeInput();
    totalLength = 0L;
    processedLength = 0L;
    state = 0;
    useRawOutput = true;
  }

  /** (Re-)Initializes the digest with the current algorithm.
   */
  protected void initDigestEngine()
  {
    digest = null;
    hmac = null;

    //Use FIPS compliant API if required
    int implementation = 1;
    // The FIPS setting takes precedence over the platform-hash setting.
    if (Bytes.useFipsApi)
    {
      implementation = 2;  
    }
    else if (platformHash)
    {
      implementation = 3;
    }

    try
    {
      // The HMAC cases do not take the implementation choice, so the FIPS and platform flags
      // affect only plain digests. State 1 marks an HMAC that still needs its key.
      switch (algorithm)
      {
      case 0:
        digest = CryptoUtils.createDigest("sha1", implementation);
        digest.reset();
        state = 0;
        break;
      case 1:
        digest = CryptoUtils.createDigest("sha224", implementation);
        digest.reset();
        state = 0;
        break;
      case 2:
        digest = CryptoUtils.createDigest("sha256", implementation);
        digest.reset();
        state = 0;
        break;
      case 3:
        digest = CryptoUtils.createDigest("sha384", implementation);
        digest.reset();
        state = 0;
        break;
      case 4:
        digest = CryptoUtils.createDigest("sha512", implementation);
        digest.reset();
        state = 0;
        break;
      case 5:
        digest = CryptoUtils.createDigest("md2", implementation);
        digest.reset();
        state = 0;
        break;
      case 6:
        digest = CryptoUtils.createDigest("md4", implementation);
        digest.reset();
        state = 0;
        break;
      case 7:
        digest = CryptoUtils.createDigest("md5", implementation);
        digest.reset();
        state = 0;
        break;
      case 8:
        digest = CryptoUtils.createDigest("ripemd160", implementation);
        digest.reset();
        state = 0;
        break;
      case 9:
        digest = CryptoUtils.createDigest("md5sha1", implementation);
        digest.reset();
        state = 0;
        break;
      case 10:
        hmac = CryptoUtils.createMac("hmacmd5");
        hmac.reset();
        state = 1;
        break;
      case 11:
        hmac = CryptoUtils.createMac("hmacsha1");
        hmac.reset();
        state = 1;
        break;
      case 12:
        hmac = CryptoUtils.createMac("hmacsha224");
        hmac.reset();
        state = 1;
        break;
      case 13:
        hmac = CryptoUtils.createMac("hmacsha256");
        hmac.reset();
        state = 1;
        break;
      case 14:
        hmac = CryptoUtils.createMac("hmacsha384");
        hmac.reset();
        state = 1;
        break;
      case 15:
        hmac = CryptoUtils.createMac("hmacsha512");
        hmac.reset();
        state = 1;
        break;
      case 16:
        hmac = CryptoUtils.createMac("hmacripemd160");
        hmac.reset();
        state = 1;
        break;
      case 17:
        digest = CryptoUtils.createDigest("sha3_224", implementation);
        digest.reset();
        state = 0;
        break;
      case 18:
        digest = CryptoUtils.createDigest("sha3_256", implementation);
        digest.reset();
        state = 0;
        break;
      case 19:
        digest = CryptoUtils.createDigest("sha3_384", implementation);
        digest.reset();
        state = 0;
        break;
      case 20:
        digest = CryptoUtils.createDigest("sha3_512", implementation);
        digest.reset();
        state = 0;
        break;
      case 21:
        digest = CryptoUtils.createDigest("SHA512/224", implementation);
        digest.reset();
        state = 0;
        break;
      case 22:
        digest = CryptoUtils.createDigest("SHA512/256", implementation);
        digest.reset();
        state = 0;
        break;
      default:
        state = 0;
        throw new SftpException(101, "Unsupported algorithm");
      }
    }
    catch (CommandException e)
    {
      // With no engine created, the failure was in creation; otherwise the engine existed but its
      // reset failed.
      if (digest == null && hmac == null)
        throw new SftpException(101, "Unsupported algorithm");
      throw new SftpException(101, "Initialization error");
    }

  }

  /**
   * Initializes the source InputStream for reading.
   */
  private void openInput()
  {
    // Source precedence: an explicitly set stream, then the source file, then the data bytes.
    // Streams opened here are always closed; a caller's stream is closed only when closeInputAfter
    // is set.
    processedLength = 0L;
    totalLength = 0L;
    ownsInput = false;

    // Open the InputStream if needed.
    boolean inputIsFile = false;
    if (input == null)
    {
      ownsInput = true;
      if (sourceFile.length() > 0)
      {
        inputIsFile = true;
        try
        {
          input = new FileInputStream(sourceFile.getString());
        }
        catch (FileNotFoundException e)
        {
          throw new SftpException(305, "An I/O exception has occurred: " +
              SftpException.describe(e));
        }
      }
      else
      {
        input = new ByteArrayInputStream(dataBuffer.getBytes());
      }
    }
    else
    {
      ownsInput = closeInputAfter;
    }

    // Get the total length of the operation.
    try
    {
      if (inputIsFile)
        totalLength = Utils.fileLength(sourceFile.getString());
      else
        totalLength = input.available();
    }
    catch (Exception e)
    {
      // An unknown length is kept as -1, and progress then reports -1 percent.
      totalLength = -1;
    }
  }

  /**
   * Closes the input buffer.
   */
  private void closeInput()
  {
    try
    {
      if (ownsInput && input != null)
        input.close();
    }
    catch (IOException e)
    {
      throw new SftpException(304, "Error writing data.");
    }
    finally
    {
      // input is cleared even if it was not closed, so each digestStream call needs the source set
      // again.
      input = null;
    }
  }

  /**
   * Updates progress info in registered listener (if exists).
   */
  public void updateProgress(long bytesRead)
  {
    if (bytesRead <= 0)
      return;
    processedLength += bytesRead;
    int percent = -1;
    if (totalLength > 0)
    {
      // Example: 512 of 1024 bytes gives 50. The value is capped at 100 because available() is
      // only an estimate and can be smaller than what is actually read.
      percent = (int) ((processedLength * 100) / (totalLength));
      if (percent > 100)
        percent = 100;
    }

    // Report progress to listener if entitled.
    notifyProgress(processedLength, percent);
  }

  /**
   * Log a message.
   */
  @Override
  public void notifyMessage(int logLevel, String msg)
  {
    if (listener != null)
      listener.onMessage(logLevel, msg);
  }

  /**
   * Report total progress
   */
  public void notifyProgress(long bytesProcessed, int percentProgress)
  {
    if (listener != null)
      listener.onProgress(bytesProcessed, percentProgress);
  }
}
