package ValvoTo;

/**
 * Base of entries that carry a numeric entry type.
 */
class EntryBase {
    private final int entryType;

    EntryBase(int entryType) {
        this.entryType = entryType;
    }

    public int getEntryType() {
        return entryType;
    }
}
