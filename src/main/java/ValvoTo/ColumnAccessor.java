package ValvoTo;

/**
 * A result whose values are also read by name: the out parameters of a procedure call. The
 * pairs getColumnInfos / getOutParams and getValue / getOutParam answer through each other, so
 * an implementation gives one of each.
 */
public interface ColumnAccessor {
    /** The named values (procedure parameters) the result holds. */
    default ProcedureColumnInfo[] getColumnInfos() { return getOutParams(); }

    default ProcedureColumnInfo[] getOutParams() { return getColumnInfos(); }

    /** The value with this name as a java.sql.Types type; null when there is none. */
    default Object getValue(String name, int sqlType) throws Exception { return getOutParam(name, sqlType); }

    default Object getOutParam(String name, int sqlType) throws Exception { return getValue(name, sqlType); }

    /** The named value at this position (from 0). */
    /** The value a function returns: the parameter named RETURN_VALUE. */
    default Object getReturnValue(int sqlType) throws Exception { return getValue("RETURN_VALUE", sqlType); }

    default Object getValueAt(int index) throws Exception {
        ProcedureColumnInfo[] list = getColumnInfos();
        if (list == null || index < 0 || index >= list.length) {
            throw new SqlException("ColumnAccessor", "Parameter index " + index + " is out of range.");
        }
        return getValue(list[index].getName(), list[index].getDataType());
    }
}
