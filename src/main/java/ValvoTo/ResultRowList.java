/*
 * Holds SubElementData rows in an ArrayList behind size, get, add and clear. set takes the element
 * before the index, the reverse of List.set.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

class ResultRowList extends ConfigBase {
    private List<SubElementData> rows;

    public ResultRowList() {
        this.rows = new ArrayList<>();
    }

    public void clear() {
        rows.clear();
    }

    public int size() {
        return rows.size();
    }

    public void add(SubElementData e) {
        rows.add(e);
    }

    public SubElementData get(int i) {
        return rows.get(i);
    }

    public void set(SubElementData e, int i) {
        rows.set(i, e);
    }
}
