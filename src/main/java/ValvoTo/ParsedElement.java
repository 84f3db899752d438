package ValvoTo;

import java.util.Vector;

/** An element read from a script: its names, where it was read, its parent and children, and the node built for it. */
public class ParsedElement {
    public String location;
    public Object element;
    private final String qualifiedName;
    private final ParsedElement parent;
    private final Vector<ParsedElement> children = new Vector<ParsedElement>();

    public ParsedElement(ParsedElement parent, String qualifiedName, String location) {
        this.parent = parent;
        this.qualifiedName = qualifiedName;
        this.location = location;
        if (parent != null) parent.children.add(this);
    }

    public ParsedElement getParent() { return parent; }

    public String getQualifiedName() { return qualifiedName; }

    /** The name after the namespace prefix. */
    public String getLocalName() { return qualifiedName.substring(qualifiedName.indexOf(':') + 1); }

    public Vector<ParsedElement> getChildren() { return children; }
}
