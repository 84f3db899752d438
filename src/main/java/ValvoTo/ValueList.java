package ValvoTo;

import java.util.Vector;

/**
 * List of values read by index; subclasses read them as a particular type.
 */
class ValueList {
    protected final Vector<Object> values = new Vector<>();

    public void add(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }
}
