package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** Collects values, passing each on to a downstream sink when there is one. */
public class ValueSink {
    private final ValueSink next;
    private final List<Object> values = new ArrayList<Object>();

    public ValueSink(ValueSink next) {
        this.next = next;
    }

    public void add(Object value) {
        if (next != null) next.add(value);
        else values.add(value);
    }

    public boolean isEmpty() { return values.isEmpty(); }

    public List<Object> getValues() { return values; }
}
