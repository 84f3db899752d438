package ValvoTo;

/** An attribute of the element an XmlNavigator has selected: its qualified name and its value. */
public class XmlAttribute {
    private final String name;
    private final String value;

    public XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value == null ? "" : value;
    }

    /** The qualified name, e.g. xsi:type. */
    public String getName() {
        return name;
    }

    /** The value, entities already replaced. */
    public String getValue() {
        return value;
    }
}
