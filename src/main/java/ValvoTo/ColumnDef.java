package ValvoTo;

/**
 * A column of a CREATE TABLE or ALTER TABLE as the SQL builders write it: its name, its type
 * (a java.sql.Types name or the database's own typeName), sizes given as text, and whether it
 * is nullable, has a default and is taken into the table.
 */
public class ColumnDef {
    public String name;
    public String type;
    public String typeName;
    public String size;
    public String precision;
    public String scale;
    public boolean nullable = true;
    public boolean primaryKey;
    public String defaultValue;
    public boolean included;

    /** The length: size when given, else precision; 0 when neither is a number. */
    public int getLength() {
        return OsUtils.parseInt(size != null && !size.isEmpty() ? size : precision, 0);
    }

    /** Set when the definition is written in a CREATE TABLE. */
    public boolean forCreate;
}
