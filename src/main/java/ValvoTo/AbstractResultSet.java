package ValvoTo;

import java.sql.Types;

/**
 * Base of the engine's result sets: rows read by position over a connection, with the metadata
 * of their columns and the converter that reads each column's text as the type asked for.
 */
abstract class AbstractResultSet {
    protected ConnectionContext2 connection;
    protected ExecutionContext logger;
    protected ColumnMetadata[] columnInfos;
    protected Converter[] converters;

    /** logger may be null for a result set that logs nothing. */
    protected AbstractResultSet(ConnectionContext2 connection, ExecutionContext logger) {
        this.connection = connection;
        this.logger = logger;
    }

    public abstract int getRowCount();

    public abstract boolean previous() throws Exception;

    public abstract boolean next() throws Exception;

    public abstract boolean absolute(int row) throws Exception;

    public abstract Object getObject(int column) throws Exception;

    public abstract Object getObject(int column, int asType) throws Exception;

    public abstract int getFetchSize() throws Exception;

    public abstract int getRow() throws Exception;

    public int getColumnCount() {
        return columnInfos == null ? 0 : columnInfos.length;
    }

    public ColumnMetadata[] getColumnInfos() {
        return columnInfos;
    }

    /**
     * Gets the converters ready once columnInfos is set: numbers are read in the invariant
     * culture, other text in the connection's culture.
     */
    protected void prepare() throws Exception {
        int n = getColumnCount();
        converters = new Converter[n];
        for (int i = 0; i < n; i++) {
            switch (columnInfos[i].getDataType()) {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
                case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                    converters[i] = Converter.NUMERIC;
                    break;
                default:
                    converters[i] = connection == null ? Converter.DEFAULT : connection.getPrimaryCollation();
            }
        }
    }

    /**
     * Whether a value that cannot be read as the type reads as null instead of failing: dates and
     * times do when ZeroDatesToNull is on (the default), as MySQL keeps zero dates such as
     * 0000-00-00 that no date type holds.
     */
    protected boolean ignoresConversionErrors(int type) {
        boolean dateType = type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
        return dateType && (connection == null || connection.getBoolean("ZeroDatesToNull", true));
    }

    public void close() throws Exception {
        columnInfos = null;
        converters = null;
    }
}
