package ValvoTo;

import java.io.Serializable;
import java.util.Vector;

/**
 * Base of every schema part: a name, descriptions and how often it may occur.
 */
abstract class SchemaItem implements Serializable {
    private String name = "";
    private String id = "";
    private String documentation = "";
    private String description = "";
    private String usage = "";
    private int minOccurs = 1;
    private int maxOccurs = 1;

    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id == null ? "" : id; }
    public String getDocumentation() { return documentation; }
    public void setDocumentation(String doc) { this.documentation = doc == null ? "" : doc; }
    public String getDescription() { return description; }
    public void setDescription(String d) { this.description = d == null ? "" : d; }
    public int getMinOccurs() { return minOccurs; }
    public void setMinOccurs(int n) { this.minOccurs = n; }
    public int getMaxOccurs() { return maxOccurs; }
    public void setMaxOccurs(int n) { this.maxOccurs = n; }

    public String getUsage() { return usage; }

    /** "M" (mandatory) makes the item required; any other usage makes it optional. */
    public void setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        this.minOccurs = this.usage.equalsIgnoreCase("M") ? 1 : 0;
    }

    public int getMaxUse() { return maxOccurs; }
    public void setMaxUse(int n) { this.maxOccurs = n; }

    /** Characters the item takes in a fixed-width record; 0 when it has no fixed width. */
    public int getLength() { return 0; }

    /** The XML tag of this kind of item. */
    protected String kind() { return "item"; }

    public XmlElement toXml() {
        Vector attrs = new Vector();
        attrs.add(XmlUtil.attribute("name", getName()));
        attrs.add(XmlUtil.attribute("minOccurs", getMinOccurs()));
        attrs.add(XmlUtil.attribute("maxOccurs", getMaxOccurs()));
        return XmlUtil.element(kind(), attrs, getDocumentation());
    }
}
