package ValvoTo;

import java.util.Hashtable;
import java.util.List;

/**
 * Runs a catalog statement on the connection's data context and describes its columns with the
 * primary key details of an index cache (keyed by lower-case table name).
 */
class ConstraintQuery implements DataSet {
    private final Config connection;
    private final Plan statement;
    private final List<ParamInfo> parameters;
    private Hashtable indexCache = new Hashtable();
    private DataStatement handle;
    private DataSet rows;

    public ConstraintQuery(Config connection, Plan statement, List<ParamInfo> parameters) {
        this.connection = connection;
        this.statement = statement;
        this.parameters = parameters;
    }

    public void setIndexCache(Hashtable indexCache) {
        this.indexCache = indexCache == null ? new Hashtable() : indexCache;
    }

    /** The result of the statement, run on first use. */
    private DataSet rows() throws Exception {
        if (rows == null) {
            DataContext context = connection == null ? null : connection.getDataContext();
            if (context == null || statement == null) {
                throw new SqlException("ConstraintQuery", "There is no statement or data context to read the catalog with.");
            }
            ItemList params = new ItemList();
            if (parameters != null) params.addAll(parameters);
            handle = context.prepare(new Command(new BatchQuery((SqlNode) statement), 1));
            rows = context.executeQuery(handle, params, 0);
        }
        return rows;
    }

    @Override
    public boolean next() throws Exception { return rows().next(); }

    @Override
    public Object getValue(int column) throws Exception { return rows().getValue(column); }

    /** The result's columns; a column the index cache knows is described by the cached one (with its key flag). */
    @Override
    public ColumnInfo3[] getColumns() throws Exception {
        ColumnInfo3[] columns = rows().getColumns().clone();
        for (Object entry : indexCache.values()) {
            for (int i = 0; i < columns.length; i++) {
                ColumnInfo3 cached = ((CacheEntry) entry).getColumn(columns[i].getColumnName());
                if (cached != null) columns[i] = cached;
            }
        }
        return columns;
    }

    @Override
    public void close() throws Exception {
        try {
            if (rows != null) rows.close();
        } finally {
            if (handle != null) handle.close();
            rows = null;
            handle = null;
        }
    }
}
