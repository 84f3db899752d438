/*
 * Keeps the HPACK header table that header indexes refer to: a fixed list of name and value pairs
 * followed by a dynamic list that add fills at the front and evict trims from the back. entryAt
 * maps an index to a field, while indexOfField and indexOfName search the static part before the
 * dynamic part. size tracks the running total of entry sizes, which maxSize bounds.
 */
package ValvoTo;

import java.util.LinkedList;

/**
 * The HPACK index space (RFC 7541 section 2.3): the 61 static entries, then the dynamic entries,
 * newest first. Indexes start at 1; the lookups return -1 when nothing matches.
 */
class DynamicTable {
    /**
     * Names and values alternate, so entry i sits at 2i-2 and 2i-1, and an empty string stands for
     * an entry with no value.
     */
    private static final String[] STATIC = {
        ":authority", "", ":method", "GET", ":method", "POST", ":path", "/", ":path", "/index.html",
        ":scheme", "http", ":scheme", "https", ":status", "200", ":status", "204", ":status", "206",
        ":status", "304", ":status", "400", ":status", "404", ":status", "500", "accept-charset", "",
        "accept-encoding", "gzip, deflate", "accept-language", "", "accept-ranges", "", "accept", "",
        "access-control-allow-origin", "", "age", "", "allow", "", "authorization", "", "cache-control", "",
        "content-disposition", "", "content-encoding", "", "content-language", "", "content-length", "",
        "content-location", "", "content-range", "", "content-type", "", "cookie", "", "date", "", "etag", "",
        "expect", "", "expires", "", "from", "", "host", "", "if-match", "", "if-modified-since", "",
        "if-none-match", "", "if-range", "", "if-unmodified-since", "", "last-modified", "", "link", "",
        "location", "", "max-forwards", "", "proxy-authenticate", "", "proxy-authorization", "", "range", "",
        "referer", "", "refresh", "", "retry-after", "", "server", "", "set-cookie", "",
        "strict-transport-security", "", "transfer-encoding", "", "user-agent", "", "vary", "", "via", "",
        "www-authenticate", ""};
    /**
     * Each entry takes two array slots, so the static entry count is half the array length.
     */
    static final int STATIC_SIZE = STATIC.length / 2;

    private final LinkedList<HeaderField> entries = new LinkedList<HeaderField>();
    private int size;
    private int maxSize = 4096;

    public HeaderField entryAt(int index) {
        if (index >= 1 && index <= STATIC_SIZE) {
            // Index 2 reads STATIC[2] and STATIC[3], which gives :method GET.
            return new HeaderField(STATIC[2 * index - 2], STATIC[2 * index - 1]);
        }
        if (index > STATIC_SIZE && index - STATIC_SIZE <= entries.size()) {
            // Index STATIC_SIZE+1 is the newest entry, at position 0 of the list; index 0 and any
            // index past the end fall through to the error below.
            return entries.get(index - STATIC_SIZE - 1);
        }
        throw new SftpException(1, "COMPRESSION_ERROR: Invalid header table index " + index + ".");
    }

    public int indexOfField(HeaderField field) {
        for (int i = 1; i <= STATIC_SIZE; i++) {
            if (STATIC[2 * i - 2].equals(field.getName()) && STATIC[2 * i - 1].equals(field.getValue())) return i;
        }
        // Dynamic matching relies on HeaderField's equals, and a static match always wins over an
        // equal dynamic entry.
        int i = entries.indexOf(field);
        return i < 0 ? -1 : STATIC_SIZE + 1 + i;
    }

    public int indexOfName(String name) {
        for (int i = 1; i <= STATIC_SIZE; i++) {
            if (STATIC[2 * i - 2].equals(name)) return i;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getName().equals(name)) return STATIC_SIZE + 1 + i;
        }
        return -1;
    }

    /** Inserts a field as the newest entry, evicting the oldest ones beyond the maximum size. */
    public void add(String name, String value) {
        HeaderField f = new HeaderField(name, value);
        // The new entry goes first, so every existing dynamic index grows by one.
        entries.addFirst(f);
        size += f.size();
        evict();
    }

    public void setMaxSize(int max) {
        // Lowering the limit evicts entries at once rather than waiting for the next add.
        maxSize = max;
        evict();
    }

    public int getSize() {
        return size;
    }

    public int length() {
        return entries.size();
    }

    private void evict() {
        // The oldest entries leave from the tail until the total fits, so an entry larger than
        // maxSize empties the table including itself, and a maxSize of 0 clears it.
        while (size > maxSize && !entries.isEmpty()) {
            size -= entries.removeLast().size();
        }
    }
}
