/*
 * Holds one element of an in-memory XML tree and writes it, with its whole subtree, back out as
 * text. Names are stored as given, prefix included; isNamed and findChild compare only the part
 * after the first colon, so "soap:Body" matches "Body".
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, attributes in insertion order, text and child elements.
 */
class XmlElement {
    private final String name;
    /**
     * Insertion-ordered, so attributes are written in the order they were first set; setting an
     * existing name replaces its value in place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<XmlElement> children = new ArrayList<>();
    /**
     * Never null, since setText turns null into ""; write relies on this when it tests for an
     * empty element.
     */
    private String text = "";

    public XmlElement(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Whether the element's local name (the part after any namespace prefix) is the one given. */
    public boolean isNamed(String localName) {
        int colon = name.indexOf(':');
        return (colon < 0 ? name : name.substring(colon + 1)).equals(localName);
    }

    public void setAttribute(String attrName, String value) { attributes.put(attrName, value); }

    public String getAttribute(String attrName) { return attributes.get(attrName); }

    public void setText(String text) { this.text = text == null ? "" : text; }

    public String getText() { return text; }

    public void addChild(XmlElement child) { children.add(child); }

    public int childCount() { return children.size(); }

    public XmlElement getChild(int index) { return children.get(index); }

    /** The first child with the given local name, or null. */
    public XmlElement findChild(String localName) {
        for (XmlElement c : children)
            if (c.isNamed(localName)) return c;
        return null;
    }

    /**
     * Replaces only <, >, & and the double quote, which is the quote write puts around attribute
     * values; all other characters pass through.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The element written as XML text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet())
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        // An element with no text and no children closes itself, as in <a x="1"/>.
        if (text.isEmpty() && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        // The single text is written before the children, and each child writes itself recursively
        // into the same builder.
        sb.append('>').append(escape(text));
        for (XmlElement c : children) c.write(sb);
        sb.append("</").append(name).append('>');
    }
}
