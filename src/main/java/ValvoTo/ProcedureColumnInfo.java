package ValvoTo;

/**
 * A parameter of a stored procedure. Directions: 1 IN, 2 INOUT, 4 OUT, 5 return value.
 */
public class ProcedureColumnInfo extends ColumnMeta2 {

    public ProcedureColumnInfo(int ordinal, String fullName, String catalog, String schema, String procedure, String name,
                               int direction, int dataType, int length, int precision, int scale, boolean nullable,
                               boolean readOnly, String typeName, String remarks, Object values) {
        super(ordinal, fullName, catalog, schema, procedure, name, direction, dataType, length, precision, scale, nullable,
                readOnly, typeName, remarks, values);
    }

    /** A parameter read back from a result column, which has no native type name. */
    public ProcedureColumnInfo(int ordinal, String fullName, String catalog, String schema, String procedure, String name,
                               int direction, int dataType, int length, int precision, int scale, boolean key,
                               boolean readOnly, boolean nullable, String remarks, Object values) {
        this(ordinal, fullName, catalog, schema, procedure, name, direction, dataType, length, precision, scale, nullable,
                readOnly, (String) null, remarks, values);
    }

    /** A parameter known only by its java.sql.Types type, whose description gives its scale. */
    public ProcedureColumnInfo(int ordinal, String fullName, String catalog, String schema, String procedure, String name,
                               int direction, int dataType, int length, int precision, String typeName, boolean nullable,
                               boolean readOnly, TypeInfo type, String remarks, Object values) {
        this(ordinal, fullName, catalog, schema, procedure, name, direction, dataType, length, precision,
                type == null || type.defaultScale == null ? 0 : Integer.parseInt(type.defaultScale.trim()), nullable, readOnly,
                typeName != null || type == null ? typeName : type.getGenericName(), remarks, values);
    }

    /** The parameter's position, as the statement's markers number it. */
    public int getIndex() { return getOrdinalPosition(); }
}
