/*
 * Wraps one DOM element of a dictionary file. The constructor recursively wraps all element
 * children, so one call on the root builds the whole tree. The getters read attributes on each
 * call and fall back to fixed defaults, and intAttr parses the numeric ones.
 */
package ValvoTo;

import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One entry of an EDI dictionary file, read from its XML element: a segment or group reference of
 * the structure, a segment, an element or a composite. Groups and composites have children.
 */
class EdiNode {
    private final Element element;
    private final Vector children = new Vector();

    public EdiNode(Element e) {
        this.element = e;
        // Text, comment and other non-element nodes are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) children.add(new EdiNode((Element) n));
    }

    private String attr(String name, String dflt) {
        // An attribute that is present but empty yields an empty string, not the default.
        return element.hasAttribute(name) ? element.getAttribute(name) : dflt;
    }

    private int intAttr(String name, int dflt) {
        String v = attr(name, "");
        if (v.length() == 0) return dflt;
        // Both spellings of an open count map to -1, so maxUse="unbounded" gives -1, the same
        // value getMaxLength uses as its default.
        if (v.equals(">1") || v.equalsIgnoreCase("unbounded")) return -1;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            // A non-numeric value such as 10x is a dictionary error, code 1044.
            throw new SftpException(1044, "Invalid number '" + v + "' in attribute " + name + " of " + element.getTagName() + ".");
        }
    }

    public String getKind() { return element.getTagName(); }
    public boolean isGroup() { return getKind().equals("Group") || getKind().equals("Composite"); }
    /**
     * A reference without an id, such as <Segment ref="ST"/>, reports ST as its id.
     */
    public String getId() { return attr("id", attr("ref", "")); }
    public String getName() { return attr("name", getId()); }
    public String getRef() { return attr("ref", ""); }
    public String getUsage() { return attr("usage", "O"); }
    public int getMaxUse() { return intAttr("maxUse", 1); }
    public int getRepeat() { return intAttr("repeat", 1); }
    public String getDescription() { return attr("description", ""); }
    public int getMinLength() { return intAttr("minLength", 0); }
    public int getMaxLength() { return intAttr("maxLength", -1); }
    public String getDataType() { return attr("type", "string"); }
    public String getCodeListId() { return attr("codes", ""); }
    public String getText() { return element.getTextContent().trim(); }
    public Vector getChildren() { return children; }
}
