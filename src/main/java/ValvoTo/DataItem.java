package ValvoTo;

/**
 * A named item whose value is kept as text, with its type code and flags.
 */
public class DataItem {
    public String name;
    public String value;
    private int type;
    private int flags;

    /** Sets the type code and flags of the item. */
    protected void configure(int type, int flags) {
        this.type = type;
        this.flags = flags;
    }

    public int getType() { return type; }

    public int getFlags() { return flags; }

    public String getName() { return name; }

    public String getText() { return value; }

    public void setText(String text) { this.value = text; }
}
