package ValvoTo;

import java.util.Vector;

/**
 * A simple data element: lengths, a fixed width, a data type code (3 string, 4 decimal, 5 date,
 * 6 time) and an optional list of allowed codes.
 */
class SchemaElement extends SchemaItem {
    private int minLength;
    private int maxLength = -1;
    private int width;
    private int dataType = 3;
    private Vector codes;

    public int getMinLength() { return minLength; }
    public void setMinLength(int n) { minLength = n; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int n) { maxLength = n; }
    public void setWidth(int n) { width = n; }
    public int getDataType() { return dataType; }
    public void setDataType(int type) { dataType = type; }
    public Vector getCodes() { return codes; }
    public void setCodes(Vector codes) { this.codes = codes; }

    @Override
    public int getLength() { return width; }

    @Override
    protected String kind() { return "element"; }

    /** Checks a value against the lengths and codes; returns the problem, or null when it is valid. */
    public String check(String value) {
        if (value.length() < minLength) return getName() + ": value '" + value + "' is shorter than " + minLength + ".";
        if (maxLength >= 0 && value.length() > maxLength) return getName() + ": value '" + value + "' is longer than " + maxLength + ".";
        if (codes != null && value.length() > 0 && !codes.contains(value)) return getName() + ": '" + value + "' is not an allowed code.";
        return null;
    }
}
