/*
 * Packet with tag 3 holding a version, a symmetric algorithm id, an S2K specifier and an encrypted
 * session key. The accessors call ensureDecoded first, so a parsed body is decoded lazily.
 * decodeBody and encodeBody share one layout: a version byte, an algorithm byte, the S2K, then the
 * key bytes.
 */
package ValvoTo;

public class SymmetricKeyEncSessionKeyPacket extends Packet {
  private int version;
  private byte algorithm;
  private S2K s2k;
  private LoadState encryptedSessionKey;

  public SymmetricKeyEncSessionKeyPacket() {
    s2k = new S2K();
    encryptedSessionKey = new LoadState();

    // tag
    setTag(3);

    // defaults
    version = 4;
    algorithm = 3;
  }

  public int getVersion() {
    // These getters decode the body lazily before reading a field. getAlgorithm decodes first as
    // well.
    ensureDecoded();
    return version;
  }

  public byte getAlgorithm() {
    ensureDecoded();
    return algorithm;
  }

  public void setAlgorithm(byte algorithm) {
    ensureDecoded();
    if (this.algorithm != algorithm) {
      this.algorithm = algorithm;
      markChanged();
    }
  }

  public S2K getS2k() {
    ensureDecoded();
    return s2k;
  }

  public byte[] getEncryptedSessionKey() {
    ensureDecoded();
    return encryptedSessionKey.toByteArray();
  }

  public int getEncryptedSessionKeyLength()
  {
    ensureDecoded();
    return encryptedSessionKey.size();
  }

  public void writePacket(String password, LoadState state) throws SftpException {
    // write the S2K specifier, then the encrypted session key
    try {
      // getS2k runs ensureDecoded, so the algorithm field read directly below is already decoded.
      S2K s2k = getS2k();
      s2k.write(state, password, PgpUtil.keyLength(algorithm));

      // write session key
      if (getEncryptedSessionKey() != null && getEncryptedSessionKeyLength() > 0) {
        // The cipher is keyed with all bytes that state holds after the S2K write. Its IV is
        // getBlockSize(cipher)/8 zero bytes, which is 16 for a block size of 128.
        BlockCipher cipher = PgpUtil.createCipher(algorithm);
        PgpUtil.setMode(cipher, 4);
        PgpUtil.setPadding(cipher, 1);

        state.appendBytes(cipher.init(state.toByteArray(),
            new byte[(PgpUtil.getBlockSize(cipher)) / 8 /* ivLength */])
            .doFinal(getEncryptedSessionKey(), 0, getEncryptedSessionKeyLength()));
      }
    } catch (Exception e) {
      // Any failure, including one from the cipher, is wrapped in SftpException with code 130.
      throw new SftpException(e, 130, PgpUtil.getErrorMessage(130));
    }
  }

  @Override
  protected void encodeBody(LoadState body) throws SftpException {
    writeInt(body, version, 1);
    // Masking writes the signed byte as 0 to 255, so a stored -1 is written as 255.
    writeInt(body, algorithm & 0xff, 1); // Symmetric cipher algorithm.
    writeS2k(body, s2k);

    if (encryptedSessionKey.size() >= 0) {
      body.writeBytes(encryptedSessionKey.toByteArray(), encryptedSessionKey.size());
    }
  }

  @Override
  protected void decodeBody() throws SftpException {
    version = readUnsigned(1);
    algorithm = (byte) readUnsigned(1);
    readS2k(s2k);
    // The key buffer is emptied before readTo fills it.
    encryptedSessionKey.reset();
    readTo(encryptedSessionKey, -1);
    // The version is checked only after every field is read, so an unsupported version still
    // overwrites the fields before error 108 is thrown.
    if (version != 4) {
      LoadState encoder = new LoadState();
      encoder.appendText("Do not support version ");
      encoder.appendInt(version);
      encoder.appendString(" symmetric key encrypted session key packet.");
      throw new SftpException(108, encoder.getText());
    }
  }

  @Override
  public String toString() {
    // The string from super.toString() is discarded; the returned text is what out holds after the
    // lines below are appended.
    super.toString();
    out.appendString("\r\n\tVersion: ");
    out.appendInt(getVersion());
    out.appendString("\r\n\tSymmetric Algorithm: ");
    out.appendString(PgpUtil.getAlgorithmName(getAlgorithm()));
    out.appendString("\r\n\tS2K: ");
    out.appendString(s2k.toString());
    out.appendString("\r\n\tEncrypted Session Key: ");
    PgpUtil.appendHex(getEncryptedSessionKey(), getEncryptedSessionKeyLength(), out);
    return out.getText();
  }
}
