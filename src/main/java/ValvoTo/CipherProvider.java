package ValvoTo;

/** A symmetric algorithm whose transforms can also be made from its current key and IV. */
public abstract class CipherProvider extends DefaultMetadataProvider {
    public Rc4Cipher2 createEncryptor() throws CommandException {
        return createEncryptor(getKey(), cipherMode == 2 ? null : getIv());
    }

    public Rc4Cipher2 createDecryptor() throws CommandException {
        return createDecryptor(getKey(), cipherMode == 2 ? null : getIv());
    }
}
