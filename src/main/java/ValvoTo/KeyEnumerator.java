package ValvoTo;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a snapshot of a map's keys, so the map may change while it is walked. */
public class KeyEnumerator implements Enumeration<Object>, Iterator<Object> {
    private final Object[] keys;
    private int pos;

    public KeyEnumerator(Collection<?> keys) {
        this.keys = keys.toArray();
    }

    public boolean hasMore() { return pos < keys.length; }

    @Override
    public boolean hasNext() { return hasMore(); }

    @Override
    public Object next() {
        if (pos >= keys.length) throw new NoSuchElementException();
        return keys[pos++];
    }

    @Override
    public boolean hasMoreElements() { return hasMore(); }

    @Override
    public Object nextElement() { return next(); }
}
