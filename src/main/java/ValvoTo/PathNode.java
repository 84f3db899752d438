package ValvoTo;

import java.util.Vector;

/**
 * A parsed segment: its path (the last part is the tag), its elements and, for an interchange,
 * group or message, the nodes it holds.
 */
class PathNode {
    private final Vector parts = new Vector();
    private final Vector elements = new Vector();
    private final Vector children = new Vector();
    private SchemaSequence segment;
    private MessageDefinition message;
    private String segmentName = "";

    public void add(String part) {
        parts.add(part);
    }

    /** The path parts joined by '/', for example "/Interchange/ISA". */
    public String getPath() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            String p = (String) parts.get(i);
            if (!p.startsWith("/")) sb.append('/');
            sb.append(p);
        }
        return sb.toString();
    }

    public String getTag() {
        if (parts.isEmpty()) return "";
        String p = (String) parts.lastElement();
        return p.startsWith("/") ? p.substring(1) : p;
    }

    public void addElement(ElementData element) {
        elements.add(element);
    }

    public int getElementCount() {
        return elements.size();
    }

    public ElementData getElement(int index) {
        return (ElementData) elements.get(index);
    }

    /** The value of element index, or "" when the segment has fewer elements. */
    public String getElementValue(int index) {
        return index < elements.size() ? getElement(index).getValue() : "";
    }

    /** The name the segment definition gives element index, else the tag and a two-digit position. */
    public String getElementName(int index) {
        if (segment != null && index < segment.getItemCount()) return segment.getItem(index).getName();
        String n = getElement(index).getName();
        if (n.length() > 0) return n;
        return getTag() + (index < 9 ? "0" : "") + (index + 1);
    }

    public void addChild(PathNode node) {
        children.add(node);
    }

    public int getChildCount() {
        return children.size();
    }

    public PathNode getChild(int index) {
        return (PathNode) children.get(index);
    }

    public SchemaSequence getSegment() {
        return segment;
    }

    public void setSegment(SchemaSequence segment) {
        this.segment = segment;
    }

    public MessageDefinition getMessage() {
        return message;
    }

    public void setMessage(MessageDefinition message) {
        this.message = message;
    }

    /** The name of the message this node starts: the message definition's, else the one set. */
    public String getSegmentName() {
        return message != null ? message.getName() : segmentName;
    }

    public void setSegmentName(String name) {
        this.segmentName = name;
    }
}
