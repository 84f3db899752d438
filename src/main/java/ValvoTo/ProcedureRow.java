package ValvoTo;

/**
 * A routine parameter as read from the routine's definition. Types: 1 IN, 2 OUT, 3 INOUT,
 * 6 the return value of a function.
 */
public class ProcedureRow {
    private final String name, dataType, typeName;
    private final int type, length, precision, scale;

    public ProcedureRow(String name, int type, String dataType, String typeName, int length, int precision, int scale) {
        this.name = name;
        this.type = type;
        this.dataType = dataType;
        this.typeName = typeName;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    /** The base type, e.g. VARCHAR. */
    public String getDataType() { return dataType; }
    /** The type as declared, e.g. VARCHAR(20). */
    public String getTypeName() { return typeName; }
    public int getLength() { return length; }
    public int getPrecision() { return precision; }
    public int getScale() { return scale; }

    /**
     * Reads a declared parameter such as "INOUT total DECIMAL(10,2)"; type is the direction when
     * no IN/OUT/INOUT word leads, IN when it is 0 (6 for a function's RETURNS type, read without a name).
     */
    static ProcedureRow parse(String text, int type) {
        String t = text.trim();
        String name = null;
        if (type != 6) {
            String[] w = t.split("\\s+", 2);
            if (w[0].equalsIgnoreCase("IN") || w[0].equalsIgnoreCase("OUT") || w[0].equalsIgnoreCase("INOUT")) {
                type = w[0].equalsIgnoreCase("IN") ? 1 : w[0].equalsIgnoreCase("OUT") ? 2 : 3;
                t = w.length > 1 ? w[1].trim() : "";
            } else if (type == 0) {
                type = 1;
            }
            if (t.startsWith("`")) {
                int end = t.indexOf('`', 1);
                while (end > 0 && end + 1 < t.length() && t.charAt(end + 1) == '`') end = t.indexOf('`', end + 2);
                name = t.substring(1, end).replace("``", "`");
                t = t.substring(end + 1).trim();
            } else {
                w = t.split("\\s+", 2);
                name = w[0];
                t = w.length > 1 ? w[1].trim() : "";
            }
        }
        String typeName = t.replaceAll("(?i)\\s+(CHARSET|CHARACTER SET|COLLATE)\\s.*$", "").trim();
        String dataType = typeName.split("[ (]", 2)[0].toUpperCase();
        int length = -1, precision = -1, scale = -1;
        int open = typeName.indexOf('('), close = typeName.indexOf(')');
        if (open > 0 && close > open) {
            String[] sizes = typeName.substring(open + 1, close).split(",");
            length = precision = OsUtils.parseInt(sizes[0].trim(), -1);
            if (sizes.length > 1) scale = OsUtils.parseInt(sizes[1].trim(), -1);
        }
        return new ProcedureRow(name, type, dataType, typeName, length, precision, scale);
    }
}
