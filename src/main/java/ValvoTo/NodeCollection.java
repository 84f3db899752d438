/*
 * Holds DOM elements in insertion order; add appends without checks, and item throws
 * IndexOutOfBoundsException outside 0 to count() minus one.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of DOM elements.
 */
class NodeCollection {
    private final List<org.w3c.dom.Element> items = new ArrayList<>();

    public void add(org.w3c.dom.Element e) {
        items.add(e);
    }

    public int count() {
        return items.size();
    }

    public org.w3c.dom.Element item(int i) {
        return items.get(i);
    }

    public void clear() {
        items.clear();
    }
}
