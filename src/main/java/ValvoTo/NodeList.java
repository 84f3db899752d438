package ValvoTo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Ordered list of nodes. clone() copies the list, not its elements.
 */
public class NodeList<T> extends ArrayList<T> {

    public NodeList() {
    }

    public NodeList(int capacity) {
        super(capacity);
    }

    public NodeList(Collection<? extends T> items) {
        super(items);
    }

    public T removeAt(int index) {
        return remove(index);
    }
}
