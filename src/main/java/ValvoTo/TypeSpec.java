package ValvoTo;

/** A data type as written: its name and the numbers in parentheses after it. */
public class TypeSpec {
    private final String type;
    private final String[] params;

    public TypeSpec(String type, String... params) {
        this.type = type;
        this.params = params == null ? new String[0] : params;
    }

    public String getType() { return type; }

    public String[] getParams() { return params; }

    @Override
    public String toString() { return params.length == 0 ? type : type + "(" + String.join(",", params) + ")"; }
}
