package ValvoTo;

import java.util.Map;

/**
 * The column sizes that numeric java.sql.Types codes report: their largest count of digits
 * (for example INTEGER 10, BIGINT 19, DOUBLE 15), or the sizes a connection sets instead.
 */
public class TypeMapper {
    protected final ConnectionProperties4 connection;
    private final Map<Integer, Integer> sizes;

    public TypeMapper(ConnectionProperties4 connection, Map<Integer, Integer> sizes) {
        this.connection = connection;
        this.sizes = sizes;
    }

    /** The column size of a type code; 0 when the type has no fixed size. */
    public int mapType(int sqlType) {
        if (sizes != null && sizes.containsKey(sqlType)) return sizes.get(sqlType);
        switch (sqlType) {
            case -7: case 16: return 1;
            case -6: return 3;
            case 5: return 5;
            case 4: return 10;
            case -5: return 19;
            case 6: case 8: return 15;
            case 7: return 7;
            case 2: case 3: return 38;
            case 91: return 10;
            case 92: return 8;
            case 93: return 19;
            default: return 0;
        }
    }

    /** The columns of a table as the connection reads them; a column without a size gets the size of its type. */
    public ColumnInfo3[] mapColumns(String catalog, String schema, String table) throws Exception {
        ColumnInfo3[] columns = connection.getColumns(catalog, schema, table);
        if (columns == null) return new ColumnInfo3[0];
        ColumnInfo3[] mapped = new ColumnInfo3[columns.length];
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo3 c = columns[i];
            mapped[i] = c.getColumnSize() > 0 || mapType(c.getDataType()) == 0 ? c
                    : new ColumnInfo(c.getColumnName(), c.getDataType(), mapType(c.getDataType()));
        }
        return mapped;
    }
}
