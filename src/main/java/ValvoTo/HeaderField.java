/*
 * An immutable HTTP/2 header name and value in which null becomes "". Equality, hashing and the
 * HPACK size therefore never see null.
 */
package ValvoTo;

/** One HTTP/2 header field (name and value). */
class HeaderField {
    private final String name;
    private final String value;

    public HeaderField(String name, String value) {
        this.name = name == null ? "" : name;
        this.value = value == null ? "" : value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The HPACK entry size: name and value octets plus 32. */
    public int size() {
        // Counts the bytes StringUtil.toBytes yields rather than characters, plus the fixed 32
        // octets of overhead per entry.
        return StringUtil.toBytes(name).length + StringUtil.toBytes(value).length + 32;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeaderField && name.equals(((HeaderField) o).name) && value.equals(((HeaderField) o).value);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal fields hash alike.
        return name.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
