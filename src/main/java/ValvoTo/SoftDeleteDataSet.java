package ValvoTo;

import java.sql.Types;

/**
 * The change-capture rows of a SoftDelete replication that captures deletes and changes: each row
 * carries the _cdatasync_deleted mark (see SoftDeleteFilter) and its position in the capture in
 * _cdc_temp_table_row_index (from 1), so that changes of the same key are applied in order.
 */
class SoftDeleteDataSet extends SoftDeleteFilter {
    private ColumnInfo3[] columns;
    private long rowIndex;

    public SoftDeleteDataSet(DataSet rows) {
        super(rows);
    }

    @Override
    public ColumnInfo3[] getColumns() throws Exception {
        if (columns == null) {
            columns = append(super.getColumns(), new ColumnInfo(CacheStatement.CDC_TEMP_TABLE_ROW_INDEX, Types.BIGINT, 19));
        }
        return columns;
    }

    @Override
    public boolean next() throws Exception {
        boolean row = super.next();
        if (row) rowIndex++;
        return row;
    }

    @Override
    public Object getValue(int column) throws Exception {
        int count = getColumns().length;
        return column == count - 1 ? Long.valueOf(rowIndex) : super.getValue(column);
    }
}
