package ValvoTo;

/**
 * A column definition of CREATE TABLE and ALTER TABLE: name, type with its length/precision and
 * scale, nullability, default, identity and key flags.
 */
public class ChangeFilter implements Copyable {
    public String name;
    /** The type name as written, e.g. VARCHAR. */
    public String type;
    public String length;
    public int scale;
    public String precision;
    public String size;
    /** The type as a driver type name, when built from metadata. */
    public String dataType;
    public boolean nullable = true;
    /** AUTO_INCREMENT / IDENTITY text, or null. */
    public String identity;
    public String defaultValue;
    public boolean primaryKey;
    public boolean unique;

    /** The length: size when given, else length, else precision; 0 when none is a number. */
    public int getLength() {
        return OsUtils.parseInt(size != null && !size.isEmpty() ? size : length != null && !length.isEmpty() ? length : precision, 0);
    }

    @Override
    public Object clone() {
        ChangeFilter c = new ChangeFilter();
        c.name = name; c.type = type; c.length = length; c.scale = scale; c.precision = precision; c.size = size;
        c.dataType = dataType; c.nullable = nullable; c.identity = identity; c.defaultValue = defaultValue;
        c.primaryKey = primaryKey; c.unique = unique;
        return c;
    }
}
