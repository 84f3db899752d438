/*
 * Answers JDBC column-metadata questions by reading the ColumnInfo3 array given at construction.
 * Every per-column method first goes through col, which turns the 1-based index into an array slot
 * and throws SqlException when it is out of range, so even methods with a fixed answer reject a
 * bad index. Missing strings come back as "" through empty. Signedness, case sensitivity and the
 * Java class name are derived from the java.sql.Types code the column carries.
 */
package ValvoTo;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a MysqlResultSet, as the DataSet describes them (ColumnInfo3). Columns are
 * numbered from 1.
 */
public class MysqlResultSetMetaData implements ResultSetMetaData {
    /**
     * Kept as passed; slot 0 describes column 1.
     */
    private final ColumnInfo3[] columns;

    public MysqlResultSetMetaData(ColumnInfo3[] columns) {
        this.columns = columns;
    }

    /**
     * With 3 columns, index 1 reads columns[0] and index 3 reads columns[2], while 0 or 4 throw.
     */
    private ColumnInfo3 col(int column) throws SQLException {
        if (column < 1 || column > columns.length) {
            throw new SqlException("ResultSetMetaData", "Column index " + column + " is out of range: the result has " + columns.length + " columns.");
        }
        return columns[column - 1];
    }

    /**
     * JDBC callers get a string: a null label, name, schema, table or catalog becomes "".
     */
    private static String empty(String s) { return s == null ? "" : s; }

    @Override
    public int getColumnCount() { return columns.length; }

    @Override
    public boolean isAutoIncrement(int c) throws SQLException { return col(c).isAutoIncrement(); }

    @Override
    public boolean isCaseSensitive(int c) throws SQLException {
        int t = col(c).getType();
        // Binary and BLOB types count as case sensitive whatever the column description says.
        return col(c).isCaseSensitive() || t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY || t == Types.BLOB;
    }

    @Override
    public boolean isSearchable(int c) throws SQLException { col(c); return true; }

    @Override
    public boolean isCurrency(int c) throws SQLException { col(c); return false; }

    @Override
    public int isNullable(int c) throws SQLException { return col(c).isNullable() ? columnNullable : columnNoNulls; }

    @Override
    public boolean isSigned(int c) throws SQLException {
        switch (col(c).getType()) {
            // Only these numeric codes are signed; character, date, binary and any other code give
            // false.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getColumnDisplaySize(int c) throws SQLException { return col(c).getDisplaySize(); }

    @Override
    public String getColumnLabel(int c) throws SQLException { return empty(col(c).getLabel()); }

    @Override
    public String getColumnName(int c) throws SQLException { return empty(col(c).getName()); }

    @Override
    public String getSchemaName(int c) throws SQLException { return empty(col(c).getSchema()); }

    @Override
    public int getPrecision(int c) throws SQLException {
        ColumnInfo3 col = col(c);
        // A precision of zero or less falls back to the length: precision 0 and length 255 report
        // 255.
        return col.getPrecision() > 0 ? col.getPrecision() : col.getLength();
    }

    @Override
    public int getScale(int c) throws SQLException { return col(c).getScale(); }

    @Override
    public String getTableName(int c) throws SQLException { return empty(col(c).getTableName()); }

    @Override
    public String getCatalogName(int c) throws SQLException { return empty(col(c).getCatalog()); }

    @Override
    public int getColumnType(int c) throws SQLException { return col(c).getType(); }

    /** The server's type name when the column carries one, else the JDBC name of its type. */
    @Override
    public String getColumnTypeName(int c) throws SQLException {
        ColumnInfo3 col = col(c);
        String name = col.getTypeName();
        // A missing or empty name, or one starting with a digit, is replaced by the JDBC name of
        // the type code, so Types.INTEGER gives "INTEGER".
        if (name == null || name.isEmpty() || Character.isDigit(name.charAt(0))) {
            try {
                name = JDBCType.valueOf(col.getType()).getName();
            } catch (IllegalArgumentException ex) {
                // JDBCType.valueOf throws IllegalArgumentException for a code it does not know;
                // such columns are named OTHER.
                name = "OTHER";
            }
        }
        return name;
    }

    @Override
    public boolean isReadOnly(int c) throws SQLException { return col(c).isReadOnly(); }

    @Override
    public boolean isWritable(int c) throws SQLException { return !col(c).isReadOnly(); }

    @Override
    public boolean isDefinitelyWritable(int c) throws SQLException { col(c); return false; }

    @Override
    public String getColumnClassName(int c) throws SQLException {
        switch (col(c).getType()) {
            case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL: case Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            // "[B" is what Class.getName returns for byte[].
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "[B";
            // Every code not listed above, TIME included, maps to String.
            default: return String.class.getName();
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // There is no inner object: only this instance, under an interface it implements, can be
        // unwrapped.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SqlException("ResultSetMetaData", "The metadata does not wrap " + iface.getName() + ".");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
