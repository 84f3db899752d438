package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the rows of one source of a query (a table, or queries combined) through the data context.
 * open runs the source's query and registers its columns with the planner; the rows are then read
 * as a DataSet. Subclasses change the steps: which query runs, which columns it has, how a row is
 * read.
 */
public abstract class RowSourceBase implements RowSource {
    protected final DataContext context;
    protected final Session session;
    protected final PropertyPath table;
    protected final JoinType joinType;
    protected final ScanDefinition scan;

    private QueryContext queryContext;
    private RowBuffer parent;
    private int limit;
    private DataSet result;
    private ColumnInfo3[] columns = new ColumnInfo3[0];
    private RowBuffer row;
    private RowBuffer current;

    protected RowSourceBase(DataContext context, Session session, PropertyPath table, JoinType joinType, ScanDefinition scan) {
        this.context = context;
        this.session = session;
        this.table = table;
        this.joinType = joinType;
        this.scan = scan;
    }

    public JoinType getJoinType() { return joinType; }

    /** Runs the source's query for a row of the enclosing source (null at the top); limit is a FetchMode. */
    public void open(QueryContext qc, RowBuffer parent, int limit) throws Exception {
        if (result != null) closeResult(result);
        this.queryContext = qc;
        this.parent = parent;
        this.limit = limit;
        TableRef ref = table instanceof TableRef ? (TableRef) table : new TableRef(table.getSchema(), table.getTable(), table.getName(), table.getAlias());
        result = executeUnion(qc, ref, columns, parent, limit);
        columns = fetchItems(result, qc);
        executeRows(ref, qc, columns);
        row = new RowBuffer(columns);
        current = null;
    }

    /** The query of the source; by default the scan the planner made for its table. */
    protected DataSet executeUnion(QueryContext qc, TableRef ref, ColumnInfo3[] l, RowBuffer parent, int limit) throws Exception {
        if (scan == null || scan.getQuery() == null) throw new SqlException("RowSource", "No query reads the table " + ref.getName() + ".");
        return executeQuery(scan.getQuery(), parent, limit, qc);
    }

    /** Runs one query through the data context with the scan's parameter values. */
    protected DataSet executeQuery(Plan query, RowBuffer parent, int limit, QueryContext qc) throws Exception {
        DataStatement st = context.prepare(new Command(new NameParser((SqlNode) query), 1));
        return context.executeQuery(st, scan == null ? null : scan.getParameters(), limit);
    }

    protected ColumnInfo3[] fetchItems(DataSet rs, QueryContext qc) throws Exception {
        return rs.getColumns();
    }

    /** Registers the columns with the planner by lower-case label and column name. */
    protected void executeRows(TableRef ref, QueryContext qc, ColumnInfo3[] metaData) throws Exception {
        Hashtable<String, List<ColumnInfo3>> byName = new Hashtable<String, List<ColumnInfo3>>();
        for (ColumnInfo3 c : metaData) {
            for (String n : new String[] { c.getLabel(), c.getColumnName() }) {
                if (n == null) continue;
                List<ColumnInfo3> l = byName.computeIfAbsent(n.toLowerCase(), k -> new ArrayList<ColumnInfo3>());
                if (!l.contains(c)) l.add(c);
            }
        }
        List<TableRef> tables = new ArrayList<TableRef>();
        tables.add(ref);
        qc.registerColumns(false, false, tables, byName, metaData, 0);
    }

    /** Starts the rows again: the query runs anew. */
    protected void restartBottom(DataSet returnedResult) throws Exception {
        closeResult(returnedResult);
        TableRef ref = table instanceof TableRef ? (TableRef) table : new TableRef(table.getSchema(), table.getTable(), table.getName(), table.getAlias());
        result = executeUnion(queryContext, ref, columns, parent, limit);
        current = null;
    }

    /** Fills row with the next row of the result; null at the end. */
    protected RowBuffer nextRow(DataSet resultSet, RowBuffer row) throws Exception {
        if (!resultSet.next()) return null;
        row.clear();
        for (int i = 0; i < columns.length; i++) {
            row.addCell(new Cell(resultSet.getValue(i), columns[i].getDataType()));
        }
        return row;
    }

    protected void closeResult(DataSet result) throws Exception {
        result.close();
    }

    protected void propagateState(DataSet resultSet, Observer listener) {
        resultSet.addObserver(listener);
    }

    @Override
    public boolean next() throws Exception {
        if (result == null) throw new SqlException("RowSource", "The row source is not open.");
        current = nextRow(result, row);
        return current != null;
    }

    @Override
    public ColumnInfo3[] getColumns() { return columns; }

    @Override
    public Object getValue(int column) throws Exception {
        if (current == null) throw new SqlException("RowSource", "There is no current row.");
        return current.get(column, -99);
    }

    @Override
    public void addObserver(Observer observer) {
        if (result == null) throw new IllegalStateException("The row source is not open.");
        propagateState(result, observer);
    }

    @Override
    public void close() throws Exception {
        if (result != null) closeResult(result);
        result = null;
        current = null;
    }
}
