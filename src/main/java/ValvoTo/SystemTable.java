package ValvoTo;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base of the sys_ metadata tables that a MetadataProvider answers. A table sets its columns in
 * initColumns(): the first ownColumnCount columns are its own, the extraColumns follow them;
 * columnIndex maps each column name to its position in a row. Rows come from
 * selectRows(DataContext, InsertNode, ItemList), which reads the connection's data context and
 * the WHERE values that getWhereValue(InsertNode, String, ItemList) finds.
 */
abstract class SystemTable {
    /** The table's name, e.g. sys_procedures. */
    final String tableName;
    /** The columns: the table's own, then the extra ones. */
    protected ColumnInfo3[] columns;
    /** How many of the columns are the table's own. */
    protected int ownColumnCount;
    /** The extra columns, after the table's own. */
    protected ExtraColumn[] extraColumns = new ExtraColumn[0];
    /** Column name to position in a row. */
    protected Hashtable<String, Integer> columnIndex;

    /** Calls initColumns(), so a subclass's initColumns() runs before its own field initializers. */
    protected SystemTable(String name) throws Exception {
        this.tableName = name;
        initColumns();
    }

    /** Places the extra columns after the table's own and builds the name map. */
    public void initColumns() throws Exception {
        if (columns == null || columns.length != ownColumnCount + extraColumns.length) {
            throw new SqlException("SystemTable", "The columns of the metadata table " + tableName + " are not set.");
        }
        for (int i = 0; i < extraColumns.length; i++) columns[ownColumnCount + i] = extraColumns[i].column;
        columnIndex = new Hashtable<String, Integer>();
        for (int i = 0; i < columns.length; i++) columnIndex.put(columns[i].getColumnName(), i);
    }

    /** A text column of the table at a position. */
    protected ColumnInfo3 createTextColumn(int index, String name, int size) {
        return createColumn(index, name, 12, size);
    }

    /** A column of the table at a position, of a java.sql.Types type. */
    protected ColumnInfo3 createColumn(int index, String name, int type, int size) {
        return new ColumnInfo3(index + 1, "", "", tableName, "", name, null, type, size, -1, -1, false, true, false, true, true,
                false, false, null, null, null);
    }

    /** Fills the extra columns of a row from the object the row is made of. */
    protected void fillExtraColumns(Vector data, Object source) {
        for (int i = 0; i < extraColumns.length; i++) data.set(ownColumnCount + i, extraColumns[i].valueOf(source));
    }

    public ColumnInfo3[] getColumns() {
        return columns;
    }

    /** The rows for a query on the table. */
    public abstract List<ColumnReference> selectRows(DataContext context, InsertNode query, ItemList params) throws Exception;

    /** The rows for a query, read through the data context of the provider's connection. */
    public List fetchRows(MetadataHandler provider, InsertNode query, ParamList params) throws Exception {
        ConnectionProperties settings = provider.getConnection();
        DataContext context = settings instanceof Config ? ((Config) settings).getDataContext() : null;
        if (context == null) {
            throw new SqlException("SystemTable", "The connection has no data context to read " + tableName + " from.");
        }
        ItemList items = new ItemList();
        if (params != null) {
            for (NamedParam param : params) {
                items.add(param instanceof ParamInfo ? (ParamInfo) param : new ParamInfo(param.getName(), param.getType(), param.getValue()));
            }
        }
        return selectRows(context, query, items);
    }

    /**
     * The value that the WHERE clause gives a column with column = literal or column = parameter,
     * looking only through AND; null when it gives none (so an OR leaves the column open).
     */
    protected String getWhereValue(InsertNode query, String column, ItemList params) throws Exception {
        return query == null ? null : valueOf(query.getWhereCondition(), column, params, new int[1]);
    }

    /** markers counts the ? markers passed so far: the n-th takes the statement's parameter ?n. */
    private static String valueOf(Expression condition, String column, ItemList params, int[] markers) throws Exception {
        if (condition instanceof BinaryExpression) {
            BinaryExpression and = (BinaryExpression) condition;
            if (and.getOperator() != LogicOperator.And) {
                markers[0] += markers(condition);
                return null;
            }
            String value = valueOf(and.getLeft(), column, params, markers);
            String right = valueOf(and.getRight(), column, params, markers);
            return value != null ? value : right;
        }
        if (!(condition instanceof BinaryPredicate) || ((BinaryPredicate) condition).getOperator() != CompareOp.EQUAL) {
            markers[0] += markers(condition);
            return null;
        }
        Expression left = ((BinaryPredicate) condition).getLeft(), right = ((BinaryPredicate) condition).getRight();
        int before = markers[0];
        markers[0] += markers(condition);
        if (markers[0] > before && (isMarker(left) || isMarker(right))) {
            if (isMarker(left)) left = right;
            if (!isColumn(left, column)) return null;
            ParamInfo param = ReplicationLogger.findParameter(params, "?" + markers[0]);
            return param == null || param.getValue() == null ? null : param.getValue().toString();
        }
        if (isColumn(right, column)) {
            Expression swap = left;
            left = right;
            right = swap;
        }
        if (!isColumn(left, column)) return null;
        if (LiteralCheck.isParameterRef(right)) {
            ParamInfo param = ReplicationLogger.findParameter(params, ((ColumnRef) right).getParameterName());
            return param == null || param.getValue() == null ? null : param.getValue().toString();
        }
        ConstantValue constant = right == null ? null : right.getConstant();
        return constant == null ? null : constant.asString(null);
    }

    private static boolean isMarker(Expression e) {
        return e instanceof ColumnNode && "?".equals(((ColumnNode) e).getName());
    }

    /** The ? markers of a condition. */
    private static int markers(Expression e) {
        if (e instanceof BinaryExpression) return markers(((BinaryExpression) e).getLeft()) + markers(((BinaryExpression) e).getRight());
        if (e instanceof BinaryPredicate) return markers(((BinaryPredicate) e).getLeft()) + markers(((BinaryPredicate) e).getRight());
        return isMarker(e) ? 1 : 0;
    }

    private static boolean isColumn(Expression e, String column) {
        return e instanceof ColumnNode && !LiteralCheck.isParameterRef(e) && column.equalsIgnoreCase(((ColumnNode) e).getName());
    }
}
