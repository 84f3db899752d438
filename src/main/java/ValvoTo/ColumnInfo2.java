/*
 * Plain column description whose public fields are set by whichever constructor is used; fields a
 * constructor skips stay null, or false for nullable.
 */
package ValvoTo;

public class ColumnInfo2 {
    public String name;
    public String type;
    public String alias;
    public String defaultValue;
    public boolean nullable;

    public ColumnInfo2(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public ColumnInfo2(String name, String type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * With four strings the third one is the alias, whereas the three-string form takes its third
     * string as the default value.
     */
    public ColumnInfo2(String name, String type, String alias, String defaultValue) {
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.defaultValue = defaultValue;
    }

    /**
     * The Boolean is unboxed on assignment, so passing null here throws NullPointerException.
     */
    public ColumnInfo2(String name, String type, String defaultValue, Boolean nullable) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
    }
}
