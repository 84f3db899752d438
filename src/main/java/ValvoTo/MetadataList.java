package ValvoTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A list of metadata items (columns, parameters) read by position (from 0) or by name (ignoring
 * case), sortable by the subclass's order; a bad position or name raises the subclass's error.
 */
public abstract class MetadataList<T> implements Comparator<T> {
    protected final List<T> items;

    protected MetadataList(T[] items) {
        this.items = new ArrayList<T>(Arrays.asList(items));
    }

    public int getCount() { return items.size(); }

    public void add(T item) { items.add(item); }

    public T getItemAt(int index) throws SqlException {
        if (index < 0 || index >= items.size()) throwInvalidIndex(index);
        return items.get(index);
    }

    /** The position of the item of this name, or -1. */
    public int indexOf(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name != null && name.equalsIgnoreCase(getKey(items.get(i)))) return i;
        }
        return -1;
    }

    public T getItemByName(String name) throws SqlException {
        int i = indexOf(name);
        if (i < 0) throwInvalidName(name);
        return items.get(i);
    }

    /** Sorts the items in the order of compare. */
    public void sort() { items.sort(this); }

    /** The named field (e.g. CatalogName) of the item at a position. */
    public String getFieldAt(int index, String field) throws SqlException { return getFieldValue(getItemAt(index), field); }

    public abstract String getValueAt(int index, String itemName) throws SqlException;

    public abstract String getValueByName(String name, String itemName) throws SqlException;

    public abstract String[] getValuesAt(int index, String itemName) throws SqlException;

    public abstract String[] getValuesByName(String name) throws SqlException;

    protected abstract String getFieldValue(T item, String field);

    /** The name an item is found by. */
    protected abstract String getKey(T item);

    protected abstract void throwInvalidIndex(int index) throws SqlException;

    protected abstract void throwInvalidName(String name) throws SqlException;
}
