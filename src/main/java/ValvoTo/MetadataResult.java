package ValvoTo;

import java.util.Hashtable;
import java.util.List;

/**
 * The rows a metadata table returns for a query, read in order, with the columns of the tables the
 * query names (by lower-case alias).
 */
public class MetadataResult implements DataSet {

    private final ConnectionProperties4 connection;
    private final InsertNode query;
    private final List<?> rows;
    private Hashtable<?, ?> columns = new Hashtable<Object, Object>();
    private int position = -1;
    private boolean closed;

    public MetadataResult(ConnectionProperties4 connection, InsertNode query, List<?> rows) {
        this.connection = connection;
        this.query = query;
        this.rows = rows;
    }

    public ConnectionProperties4 getConnection() {
        return connection;
    }

    public InsertNode getQuery() {
        return query;
    }

    public void setColumns(Hashtable<?, ?> columns) {
        this.columns = columns;
    }

    /** The columns of the metadata tables the query names, by lower-case alias. */
    public Hashtable<?, ?> getTableColumns() {
        return columns;
    }

    /** The rows read so far. */
    @Override
    public int getRowCount() {
        return rows == null ? 0 : Math.min(position + 1, rows.size());
    }

    /** A value of the current row: an Object[] or List row, by position. */
    @Override
    public Object getValue(int column) throws Exception {
        Object row = getRow();
        if (row instanceof Object[]) return ((Object[]) row)[column];
        if (row instanceof List) return ((List<?>) row).get(column);
        if (column == 0) return row;
        throw new SqlException("MetadataResult", "The row has no column " + column + ".");
    }

    @Override
    public boolean next() throws Exception {
        if (closed) throw new SqlException("MetadataResult", "The result is closed.");
        if (rows == null || position + 1 >= rows.size()) {
            position = rows == null ? 0 : rows.size();
            return false;
        }
        position++;
        return true;
    }

    /** The current row. */
    public Object getRow() throws Exception {
        if (closed || rows == null || position < 0 || position >= rows.size()) {
            throw new SqlException("MetadataResult", "There is no current row.");
        }
        return rows.get(position);
    }

    @Override
    public void close() {
        closed = true;
    }
}
