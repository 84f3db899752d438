package ValvoTo;

/** A column name with a value (as SQL text) and its SQL type: a condition or a bound parameter. */
public class ColumnValue {
    public String name;
    public String value;
    public int type;

    public ColumnValue(String name, String value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }
}
