package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * How a table (an axis of the query) can be read by ranges: alternatives (ORed), each a list of
 * column ranges that hold together (ANDed).
 */
public class AxisPlan {
    protected final List<List<RangeSpec>> alternatives = new ArrayList<List<RangeSpec>>();

    public List<List<RangeSpec>> getAlternatives() { return alternatives; }

    public boolean isEmpty() { return alternatives.isEmpty(); }
}
