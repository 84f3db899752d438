package ValvoTo;

/**
 * A named argument of a command sent to the server, with its protocol type code and its value
 * as text (null for NULL).
 */
class CommandArgument {
    private final String name;
    private final int type;
    private final String value;

    CommandArgument(String name, int type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() { return name; }

    public int getType() { return type; }

    public String getStringValue() { return value; }
}
