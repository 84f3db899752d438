package ValvoTo;

/**
 * Where shared storage keeps its entries; load and save bracket each locked use.
 */
public interface StorageBackend {
    void load() throws SqlException;

    void save() throws SqlException;

    /** The entry of this name, or null. */
    StorageEntry get(String name) throws SqlException;

    void put(String name, StorageEntry entry) throws SqlException;
}
