package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An index or constraint of a table: its name and constraint type (P for a primary key), and its
 * columns in order, each with its table, whether it is a key column and its properties (such as
 * IsPseudoColumn or InternalTableName).
 */
public class IndexInfo {

    public String tableName;
    public String indexName;
    public String constraintType;

    private final ArrayList<Object[]> columns = new ArrayList<Object[]>();

    /** Adds a column with its java.sql.Types code; properties may be null. */
    public void addColumn(String name, String table, boolean key, int sqlType, Hashtable<String, String> properties) {
        columns.add(new Object[] {name, table, key, properties == null ? new Hashtable<String, String>() : properties, sqlType});
    }

    private int indexOf(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (OsUtils.equalsIgnoreCase(name, getColumnName(i))) return i;
        }
        return -1;
    }

    /** True when the index has the column, ignoring case. */
    public boolean hasColumn(String name) {
        return indexOf(name) >= 0;
    }

    /** The java.sql.Types code of the column; VARCHAR when the index does not have it. */
    public int getSqlType(String name) {
        int i = indexOf(name);
        return i < 0 ? java.sql.Types.VARCHAR : (Integer) columns.get(i)[4];
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int i) {
        return (String) columns.get(i)[0];
    }

    /** The table of the column, the index's table when the column names none. */
    public String getTableName(int i) {
        String t = (String) columns.get(i)[1];
        return t != null ? t : tableName;
    }

    public boolean isKeyColumn(int i) {
        return (Boolean) columns.get(i)[2];
    }

    @SuppressWarnings("unchecked")
    public String getProperty(int i, String name) {
        return ((Hashtable<String, String>) columns.get(i)[3]).get(name);
    }

    public boolean isPrimaryKey() {
        return "P".equalsIgnoreCase(constraintType);
    }

    /** A property of the named column (e.g. SystemDataType); null when the index lacks either. */
    public String getProperty(String column, String name) {
        int i = indexOf(column);
        return i < 0 ? null : getProperty(i, name);
    }
}
