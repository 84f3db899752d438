package ValvoTo;

/**
 * A name = value option or procedure parameter of a statement.
 */
public class ParameterEntry {
    private final String name;
    private final Expression value;

    public ParameterEntry(String name, Expression value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public Expression getValue() { return value; }
}
