package ValvoTo;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes the rows of a data set into a destination table through JDBC batches: each row's values
 * are bound to a prepared statement (addBatch) and sent every batch size rows (executeBatch).
 * columnIndexes maps input column i to a target column, or -1 when it has none. Subclasses choose
 * the statement (insert, update, replace) and where the rows go first.
 */
class BaseBulkStatement {
    /** The destination; executor and connection name the same object. */
    protected final ReplicatedAccess executor;
    protected final ReplicatedAccess connection;
    /** The log; observer and logger name the same object, null for none. */
    protected final ExecutionContext observer;
    protected final ExecutionContext logger;
    protected final int batchSize;
    protected final TableCreator tableBuilder;
    /** A bulk-copy writer when the destination has one; null sends rows through the batches. */
    protected BulkCopy bulkCopy;
    protected CacheTableWriter writer;
    /** Set by writers whose rows may hit an existing key: such rows are kept for a second pass. */
    protected boolean keepDuplicates;

    private final HashMap<Integer, Object[]> duplicates = new HashMap<Integer, Object[]>();
    private final List<Object[]> batchRows = new ArrayList<Object[]>();
    private ColumnInfo3[] batchColumns;
    private Integer[] batchIndexes;
    private int rowNumber;

    public BaseBulkStatement(SqlExecutor executor, ExecutionContext context, int batchSize) {
        if (!(executor instanceof ReplicatedAccess)) throw new IllegalArgumentException("Rows are written only into a destination database.");
        this.executor = this.connection = (ReplicatedAccess) executor;
        this.observer = this.logger = context;
        this.batchSize = batchSize;
        this.tableBuilder = new TableCreator(this.connection);
    }

    public void setWriter(CacheTableWriter writer) { this.writer = writer; }

    /** The input rows that hit an existing key, by row number (all input columns, as the mapping reads them). */
    public HashMap getDuplicates() { return duplicates; }

    public ChangeInfo transfer(DataSet input, PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        return transferRows(input, table, columns, columnIndexes, options);
    }

    public ChangeInfo transferRows(DataSet input, PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        return insertRows(input, table, columns, columnIndexes, options);
    }

    /** Writes the rows straight into the table with the statement of buildInsertSql. */
    public ChangeInfo insertRows(DataSet input, PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        PreparedStatement statement = prepareInsert(table, columns, columnIndexes, options);
        try {
            return insertRows(statement, input, columns, columnIndexes, options);
        } finally {
            statement.close();
        }
    }

    /** INSERT INTO table (mapped columns) VALUES (@p1, ...), numbered by input position. */
    protected String buildInsertSql(PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        NodeList list = new NodeList();
        for (int i = 0; i < columns.length && i < columnIndexes.length; i++) {
            if (columnIndexes[i] != -1) list.add(new ExpressionColumn(columns[columnIndexes[i]].getColumnName(), new ColumnRef("@p" + (i + 1))));
        }
        InsertStatement insert = new InsertStatement(null);
        insert.setTable(table);
        insert.setColumns(list);
        return executor.buildSql((SelectStatement) insert);
    }

    protected PreparedStatement prepareInsert(PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        return prepare(buildInsertSql(table, columns, columnIndexes, options));
    }

    protected PreparedStatement prepareInsertStatement(PropertyPath table, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        return prepareInsert(table, columns, columnIndexes, options);
    }

    /** Prepares SQL text on the destination; @names become parameters bound in order. */
    protected PreparedStatement prepare(String sql) throws Exception {
        executor.connect(false);
        String text = PreparedHandle.toJdbcSql(executor.connection, sql, new ArrayList<String>());
        if (logger != null) logger.log(4, "[" + executor.getQueryId() + "|Q-Id]\t[SQL |Bulk  ] ", "Executing bulk statement: " + text, "SQL ", "Bulk  ");
        return executor.connection.prepareStatement(text);
    }

    /** The values of the current row that the statement takes: input column i where it is mapped. */
    protected static Object[] rowValues(Object[] row, ColumnInfo3[] columns, Integer[] columnIndexes) {
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < columns.length && i < columnIndexes.length; i++) {
            if (columnIndexes[i] != -1) values.add(i < row.length ? row[i] : null);
        }
        return values.toArray();
    }

    /** Every value of the input's current row. */
    protected static Object[] readRow(DataSet input, Integer[] columnIndexes) throws Exception {
        Object[] row = new Object[columnIndexes.length];
        for (int i = 0; i < row.length; i++) row[i] = columnIndexes[i] == -1 ? null : input.getValue(i);
        return row;
    }

    /** Reads every row, binds it and sends the batches; the rows written. */
    protected ChangeInfo insertRows(PreparedStatement statement, DataSet input, ColumnInfo3[] columns, Integer[] columnIndexes, AlterOptions options) throws Exception {
        int size = bulkCopy != null && options.bulkBatchSize > 0 ? options.bulkBatchSize : options.batchSize > 0 ? options.batchSize : batchSize;
        if (size < 1) size = 1;
        ChangeInfo result = new ChangeInfo();
        batchRows.clear();
        while (input.next()) {
            Object[] row = readRow(input, columnIndexes);
            batchRows.add(row);
            addBatch(statement, rowValues(row, columns, columnIndexes));
            if (batchRows.size() >= size) result.affectedRows += flush(statement, columns, columnIndexes);
        }
        if (!batchRows.isEmpty()) result.affectedRows += flush(statement, columns, columnIndexes);
        return result;
    }

    private int flush(PreparedStatement statement, ColumnInfo3[] columns, Integer[] columnIndexes) throws Exception {
        this.batchColumns = columns;
        this.batchIndexes = columnIndexes;
        try {
            return flushBatch(statement).affectedRows;
        } finally {
            rowNumber += batchRows.size();
            batchRows.clear();
        }
    }

    protected void addBatch(PreparedStatement statement, Object[] values) throws Exception {
        bufferRow(statement, values);
    }

    /** Binds the values in order and adds them to the statement's batch. */
    protected void bufferRow(PreparedStatement statement, Object[] values) throws Exception {
        bind(statement, values);
        statement.addBatch();
    }

    protected static void bind(PreparedStatement statement, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof DateCalculator) v = new java.sql.Timestamp(((DateCalculator) v).getTime());
            statement.setObject(i + 1, v);
        }
    }

    protected ChangeInfo flushBatch(PreparedStatement statement) throws Exception {
        return flushPendingRows(statement);
    }

    /**
     * Sends the batch. With keepDuplicates, rows refused for an existing key are kept in
     * getDuplicates instead of failing the write; rows the driver left unsent are run one by one.
     */
    protected ChangeInfo flushPendingRows(PreparedStatement statement) throws Exception {
        ChangeInfo result = new ChangeInfo();
        try {
            result.affectedRows = count(statement.executeBatch());
        } catch (BatchUpdateException ex) {
            if (!keepDuplicates) throw ex;
            int[] counts = ex.getUpdateCounts();
            if (counts == null) counts = new int[0];
            if (counts.length < batchRows.size()) statement.clearBatch();
            for (int i = 0; i < batchRows.size(); i++) {
                if (i < counts.length) {
                    if (counts[i] == Statement.EXECUTE_FAILED) keepDuplicate(rowNumber + i, batchRows.get(i), ex);
                    else result.affectedRows += counts[i] == Statement.SUCCESS_NO_INFO ? 1 : counts[i];
                    continue;
                }
                try {
                    bind(statement, rowValues(batchRows.get(i), batchColumns, batchIndexes));
                    result.affectedRows += statement.executeUpdate();
                } catch (SQLException one) {
                    keepDuplicate(rowNumber + i, batchRows.get(i), one);
                }
            }
        }
        return result;
    }

    private void keepDuplicate(int row, Object[] values, SQLException error) throws SQLException {
        // SQLState class 23: integrity constraint violation (the key exists).
        if (error.getSQLState() != null && !error.getSQLState().startsWith("23")) throw error;
        duplicates.put(row, values);
    }

    protected static int count(int[] counts) {
        int n = 0;
        for (int c : counts) n += c == Statement.SUCCESS_NO_INFO ? 1 : Math.max(c, 0);
        return n;
    }

    /** Starts a transaction when none is open; true when this call started it. */
    protected boolean beginTransaction() throws Exception {
        executor.connect(false);
        if (!executor.connection.getAutoCommit()) return false;
        executor.connection.setAutoCommit(false);
        return true;
    }

    /** Ends the transaction beginTransaction started: back to auto-commit. */
    protected void endTransaction() throws Exception {
        if (executor.connection != null && !executor.connection.getAutoCommit()) executor.connection.setAutoCommit(true);
    }

    /** The target columns the statement writes, in parameter order, and the input positions they come from. */
    protected static List<int[]> mapped(ColumnInfo3[] columns, Integer[] columnIndexes) {
        List<int[]> out = new ArrayList<int[]>();
        for (int i = 0; i < columns.length && i < columnIndexes.length; i++) {
            if (columnIndexes[i] != -1) out.add(new int[] {i, columnIndexes[i]});
        }
        return out;
    }
}
