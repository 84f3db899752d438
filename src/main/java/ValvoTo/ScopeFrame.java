package ValvoTo;

import java.util.ArrayList;

/**
 * One open frame of a NestedScope: the qualified names (values) entered in it, and the names and
 * key/value pairs added since the last one. Its text is the frame name followed by the values,
 * separated by '/'. A closed frame takes no more additions.
 */
public class ScopeFrame {
    private final String name;
    private final boolean childFrame;
    private final ArrayList<String> values = new ArrayList<String>();
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String[]> keyValues = new ArrayList<String[]>();
    private boolean closed;

    public ScopeFrame(String name, boolean childFrame) {
        this.name = name;
        this.childFrame = childFrame;
    }

    public boolean isChildFrame() { return childFrame; }

    private void checkOpen() throws SqlException {
        if (closed) throw new SqlException("NestedScope", "The scope frame " + name + " is closed.");
    }

    public void addName(String n) throws SqlException {
        checkOpen();
        names.add(n);
    }

    public void addKeyValue(String key, String value) throws SqlException {
        checkOpen();
        keyValues.add(new String[]{key, value});
    }

    /** Enters a qualified name; the names and pairs added so far belong to the values before it. */
    public void addValue(String qname) throws SqlException {
        checkOpen();
        values.add(qname);
        names.clear();
        keyValues.clear();
    }

    public ArrayList<String> getNames() { return names; }

    public ArrayList<String[]> getKeyValues() { return keyValues; }

    /** Drops the names and pairs added since the last value. */
    public void rollback() throws SqlException {
        checkOpen();
        names.clear();
        keyValues.clear();
    }

    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name == null ? "" : name);
        for (String v : values) b.append('/').append(v);
        return b.toString();
    }
}
