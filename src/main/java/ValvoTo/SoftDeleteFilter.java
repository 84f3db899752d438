package ValvoTo;

import java.sql.Types;

/**
 * The rows of a SoftDelete replication: the cache table keeps deleted rows and marks them in the
 * _cdatasync_deleted column, so every row read from the source is marked live (false). Rows that
 * already carry the column keep its value as a boolean.
 */
class SoftDeleteFilter extends DataSetReader {
    private ColumnInfo3[] columns;
    /** The position of the deleted mark among the source columns, or -1 when it is added. */
    private int markIndex = -2;

    public SoftDeleteFilter(DataSet rows) {
        super(rows);
    }

    @Override
    public ColumnInfo3[] getColumns() throws Exception {
        if (columns == null) {
            ColumnInfo3[] src = super.getColumns();
            markIndex = -1;
            for (int i = 0; i < src.length; i++) {
                if (CacheStatement.CDATASYNC_DELETED.equalsIgnoreCase(src[i].getColumnName())) markIndex = i;
            }
            columns = markIndex >= 0 ? src : append(src, new ColumnInfo(CacheStatement.CDATASYNC_DELETED, Types.BOOLEAN, 1));
        }
        return columns;
    }

    /** The columns with one more at the end. */
    protected static ColumnInfo3[] append(ColumnInfo3[] src, ColumnInfo3 column) {
        ColumnInfo3[] out = java.util.Arrays.copyOf(src, src.length + 1);
        out[src.length] = column;
        return out;
    }

    @Override
    public Object getValue(int column) throws Exception {
        getColumns();
        if (markIndex < 0 && column == columns.length - 1) return Boolean.FALSE;
        if (column < 0 || column >= columns.length) {
            throw new SqlException("SoftDeleteFilter", "The column index " + column + " is out of range.");
        }
        Object v = super.getValue(column);
        return column == markIndex && v != null ? ResultSetImpl.convert(v, Types.BOOLEAN) : v;
    }
}
