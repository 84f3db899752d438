package ValvoTo;

/**
 * A DataSet that reads the rows of another one; subclasses change what passes through. Typed reads
 * go through getValue(int) so that an override of it applies to them as well.
 */
class DataSetReader implements DataSet {
    private final DataSet rows;

    public DataSetReader(DataSet rows) {
        this.rows = rows;
    }

    public boolean next() throws Exception { return rows.next(); }

    public void close() throws Exception { rows.close(); }

    @Override
    public ColumnInfo3[] getColumns() throws Exception { return rows.getColumns(); }

    @Override
    public Object getValue(int column) throws Exception { return rows.getValue(column); }

    @Override
    public Object getValue(int column, int sqlType) throws Exception { return ResultSetImpl.convert(getValue(column), sqlType); }

    @Override
    public int getRowCount() { return rows.getRowCount(); }

    @Override
    public int getUpdateCount() throws Exception { return rows.getUpdateCount(); }

    @Override
    public boolean nextResult() throws Exception { return rows.nextResult(); }

    @Override
    public void setObserver(Observer observer) { rows.setObserver(observer); }
}
