package ValvoTo;

/**
 * Turns stored entries into the bytes of a storage file and back, e.g. to encrypt them.
 */
public interface EntryCodec {
    byte[] encode(StorageEntry entry) throws Exception;

    StorageEntry decode(byte[] data) throws Exception;
}
