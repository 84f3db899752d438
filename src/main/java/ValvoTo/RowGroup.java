package ValvoTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A named group of values by name, in the order they were added: a row of a feed or a script's
 * item. A name may hold several values, read by index from 1, and an attribute (e.g. the label
 * that a column is shown under). Names are matched ignoring case, patterns with * and ?.
 */
public class RowGroup {
  private final String name;
  private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

  private static final class Entry {
    final String name;
    final List<String> values = new ArrayList<String>();
    String attribute;

    Entry(String name) {
      this.name = name;
    }
  }

  public RowGroup() {
    this("");
  }

  public RowGroup(String name) {
    this.name = name == null ? "" : name;
  }

  /** A group holding the values of a row under its column names. */
  public RowGroup(String name, RowData data) throws SqlException {
    this(name);
    load(data, false);
  }

  /** Takes each column of the row as a name with its value; replace drops the values a name had. */
  public void load(RowData data, boolean replace) throws SqlException {
    List<String> names = data.getNames();
    for (int i = 0; i < names.size(); i++) {
      if (names.get(i) == null) continue;
      if (replace) setProperty(names.get(i), data.getValue(i));
      else add(names.get(i), data.getValue(i));
    }
  }

  public String getName() {
    return name;
  }

  private Entry entry(String key, boolean create) {
    if (key == null) return null;
    String k = key.toLowerCase();
    Entry e = entries.get(k);
    if (e == null && create) {
      e = new Entry(key);
      entries.put(k, e);
    }
    return e;
  }

  /** Adds a value to the name's values. */
  public void add(String key, String value) {
    entry(key, true).values.add(value);
  }

  /** Replaces the name's values by one value. */
  public void setProperty(String key, String value) throws SqlException {
    Entry e = entry(key, true);
    e.values.clear();
    e.values.add(value);
  }

  public void setAttribute(String key, String attribute) {
    entry(key, true).attribute = attribute;
  }

  public void remove(String key) {
    if (key != null) entries.remove(key.toLowerCase());
  }

  public boolean contains(String key) {
    return entry(key, false) != null;
  }

  /** The first value of the name, or null. */
  public String getValue(String key) {
    Entry e = entry(key, false);
    return e == null || e.values.isEmpty() ? null : e.values.get(0);
  }

  /** The index-th value of the name, counted from 1, or null. */
  public String getValueAt(String key, int index) {
    Entry e = entry(key, false);
    return e == null || index < 1 || index > e.values.size() ? null : e.values.get(index - 1);
  }

  public String getIndexed(String key, int index) {
    return getValueAt(key, index);
  }

  public int getValueCount(String key) {
    Entry e = entry(key, false);
    return e == null ? 0 : e.values.size();
  }

  public int getCount(String key) {
    return getValueCount(key);
  }

  /** The values of the name (a copy), or null when the group does not hold it; copy=false is the same. */
  public Vector<String> getValues(String key, boolean copy) {
    Entry e = entry(key, false);
    return e == null ? null : new Vector<String>(e.values);
  }

  /** The attribute of the name; with orValue, its first value when it has none; else null. */
  public String getAttribute(String key, boolean orValue) {
    Entry e = entry(key, false);
    if (e != null && e.attribute != null) return e.attribute;
    return orValue ? getValue(key) : null;
  }

  /** The names matching the pattern (all when null or "*"), in order; with named, only those holding values. */
  public Vector<String> listNames(String pattern, boolean named) {
    Vector<String> out = new Vector<String>();
    for (Entry e : entries.values()) {
      if ((pattern == null || WildcardMatcher.matches(e.name, pattern)) && (!named || !e.values.isEmpty())) out.add(e.name);
    }
    return out;
  }

  public Vector<String> getNames(String pattern, boolean named) {
    return listNames(pattern, named);
  }

  public Vector getNames(String pattern) {
    return listNames(pattern, false);
  }

  public Vector<String> findNames(String pattern) {
    return listNames(pattern, false);
  }

  /** A copy holding only the names that match filter; isRecursive has no other groups to follow here. */
  public RowGroup copyWithFilter(String filter, boolean isRecursive) {
    RowGroup copy = new RowGroup(name);
    for (Entry e : entries.values()) {
      if (filter == null || WildcardMatcher.matches(e.name, filter)) {
        Entry c = copy.entry(e.name, true);
        c.values.addAll(e.values);
        c.attribute = e.attribute;
      }
    }
    return copy;
  }

  /**
   * The values of the name as text: one value as it is, several as name#1=v1,name#2=v2; with
   * withClass the group's name comes first, as group:name=... .
   */
  public String getValueString(String key, boolean withClass) throws SqlException {
    Entry e = entry(key, false);
    if (e == null) return "";
    String prefix = withClass && name.length() > 0 ? name + ":" : "";
    if (e.values.size() <= 1) {
      String v = e.values.isEmpty() ? null : e.values.get(0);
      return withClass ? prefix + e.name + "=" + (v == null ? "" : v) : (v == null ? "" : v);
    }
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < e.values.size(); i++) {
      if (i > 0) b.append(',');
      String v = e.values.get(i);
      b.append(prefix).append(e.name).append('#').append(i + 1).append('=').append(v == null ? "" : v);
    }
    return b.toString();
  }

  /** The group as name=value lines, several values as name#i=value. */
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    for (Entry e : entries.values()) {
      for (int i = 0; i < e.values.size(); i++) {
        b.append(e.name);
        if (e.values.size() > 1) b.append('#').append(i + 1);
        b.append('=').append(e.values.get(i) == null ? "" : e.values.get(i)).append('\n');
      }
    }
    return b.toString();
  }
}
