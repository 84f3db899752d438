package ValvoTo;

/**
 * Maps one select item to another: set the column, then read the result. Column references go
 * through mapColumn; other items have no mapping and give null.
 */
abstract class ColumnRewriterBase {

    private ColumnNode column;

    protected ColumnRewriterBase() {
    }

    public void setColumn(ColumnNode column) {
        this.column = column;
    }

    /** The mapped column, or null when the column has no mapping. */
    public ColumnExpression getResult() throws Exception {
        return column instanceof ColumnRef ? mapColumn((ColumnRef) column) : null;
    }

    protected abstract ColumnExpression mapColumn(ColumnRef col) throws Exception;
}
