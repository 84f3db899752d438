package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** Rows kept in memory and read again as a data set, e.g. the rows a first write pass refused. */
public class DuplicateRowBuffer implements DataSet {
    private final ColumnInfo3[] columns;
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private int current = -1;

    public DuplicateRowBuffer(ColumnInfo3[] columns) {
        this.columns = columns;
    }

    public void addRow(Object[] values) { rows.add(values); }

    /** Adds each row of a list of lists. */
    public DuplicateRowBuffer addRows(List<? extends List> values) {
        for (List row : values) rows.add(row.toArray());
        return this;
    }

    public DataSet getDataSet() { return this; }

    public DataSet build() { return this; }

    public boolean next() {
        if (current >= rows.size()) return false;
        return ++current < rows.size();
    }

    public void close() { current = rows.size(); }

    public ColumnInfo3[] getColumns() { return columns == null ? new ColumnInfo3[0] : columns; }

    public Object getValue(int column) throws Exception {
        if (current < 0 || current >= rows.size()) throw new SqlException("DataSet", "There is no current row.");
        Object[] row = rows.get(current);
        return column < row.length ? row[column] : null;
    }

    public int getRowCount() { return rows.size(); }
}
