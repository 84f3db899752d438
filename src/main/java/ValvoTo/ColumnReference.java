package ValvoTo;

import java.util.HashMap;
import java.util.Vector;

/**
 * One row of named values (a metadata row, a row to insert, a table function's column set), read
 * by name or by position.
 */
public interface ColumnReference {

    /** The value of the named column, or null. */
    Object getValue(String name) throws SqlException;

    /** The value at a position of the row. */
    Object getValueAt(int index);

    /** The names of the row's values, in order. */
    String[] getNames();

    /** Sets a value as text. */
    void set(String name, String value);

    /** Same as set. */
    void put(String name, String value);

    void setValue(String name, ConstantValue value);

    /** An attribute of the row, such as TableName or BaseColumnName, or null. */
    String getAttribute(String name);

    /** The metadata of the named column, or null. */
    Object getColumn(String name);

    boolean hasIndexMap();

    /** Column name to position of its value, when the row was built from positions. */
    HashMap getIndexMap();

    void setColumnMap(HashMap map);

    void setValues(Vector values);

    /** True when the values are SQL literals, written into statements as they are. */
    void setLiteral(boolean literal);

    void setColumns(Vector columns);

    void setOverridden(boolean overridden);

    void setPositions(HashMap<String, Integer> positions);
}
