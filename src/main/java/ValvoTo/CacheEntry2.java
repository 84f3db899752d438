package ValvoTo;

/** A cached SFTP handle and when it expires. */
class CacheEntry2 {
    final byte[] data;
    long expiry;

    CacheEntry2(byte[] data) {
        this.data = data;
    }
}
