package ValvoTo;

import java.util.Vector;

/**
 * Describes an element by prefix, local name and namespace URI, and holds a list of attribute
 * entries.
 */
public class ElementSpec {
    public String uri;
    public String prefix;
    public String localName;
    public Vector attributes = new Vector();
    public boolean mandatory;

    /**
     * Creates an empty element specification.
     */
    public ElementSpec() {
        // Uses empty strings rather than null, so getQualifiedName can call prefix.length()
        // without a null check.
        this("", "", "");
    }

    /**
     * Creates an element specification with the specified name and namespace settings.
     *
     * @param prefix    The name of the element prefix.
     * @param localName The name of the element.
     * @param uri       The namespace URI.
     */
    public ElementSpec(String prefix, String localName, String uri) {
        this.localName = localName;
        this.uri = uri;
        this.prefix = prefix;
    }

    /**
     * Returns the qualified name of the element.
     *
     * @return The qualified name of the element.
     */
    public String getQualifiedName() {
        // An empty prefix gives the bare local name. Prefix "" with "item" gives "item"; prefix
        // "x" with "item" gives "x:item".
        if (prefix.length() > 0)
            return prefix + ":" + localName;
        return localName;
    }

    /**
     * Adds an attribute to an element specification.
     *
     * @param name   The name of the attribute.
     * @param prefix The prefix of the attribute.
     * @return The newly created namespace declaration.
     */
    public NamespaceDeclaration addAttribute(String name, String prefix) {
        // The constructor takes the prefix first and the name second, the reverse of this method's
        // parameters.
        NamespaceDeclaration nsd = new NamespaceDeclaration(prefix, name);
        attributes.add(nsd);
        return nsd;
    }

    /**
     * Returns the attribute with the specified name.
     *
     * @param name The name of the attribute.
     * @return The attribute, or null if not found
     */
    public NamespaceDeclaration findAttribute(String name) {
        // Searches from the end, so among duplicates the most recently added entry wins. The match
        // is against each entry's prefix.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            NamespaceDeclaration nsd = (NamespaceDeclaration) attributes.get(i);
            if (nsd.getPrefix().equals(name))
                return nsd;
        }

        return null;
    }
}
