/*
 * Keeps entries in insertion order and reads them by position or by the key that getKey gives
 * them, matched ignoring case. Subclasses supply getKey and the compare order that sort uses.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A list whose entries are read by position or by the name getKey gives them (case-insensitive).
 */
public abstract class NamedList<T> implements Iterable<T> {
    protected List<T> items = new ArrayList<>();

    protected NamedList(T[] list) {
        // A null array gives an empty list.
        if (list != null) items.addAll(Arrays.asList(list));
    }

    protected NamedList(T item) {
        if (item != null) items.add(item);
    }

    protected abstract String getKey(T element);

    public abstract int compare(T left, T right);

    public T itemAt(int i) throws SqlException {
        if (i < 0 || i >= items.size()) {
            throw new SqlException("NamedList", "Index out of range: " + i);
        }
        return items.get(i);
    }

    public T itemNamed(String name) throws SqlException {
        // A linear scan returns the first entry whose key matches, so with duplicate keys the
        // earlier entry wins; null keys are skipped and no match throws.
        for (T t : items) {
            String key = getKey(t);
            if (key != null && key.equalsIgnoreCase(name)) return t;
        }
        throw new SqlException("NamedList", "No entry named " + name);
    }

    public void add(T item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public void sort() {
        items.sort(this::compare);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
