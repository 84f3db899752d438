package ValvoTo;

import java.util.Vector;

/**
 * A composite of a built-in segment definition: unnamed elements given by data type and lengths.
 */
class CompositeDefinition extends SchemaElement {
    private final Vector elements = new Vector();

    /** Adds an element; a maximum length of -1 means unlimited. */
    public void addElement(int dataType, int minLength, int maxLength, boolean optional) {
        SchemaElement e = new SchemaElement();
        e.setName(getName() + (elements.size() + 1 < 10 ? "0" : "") + (elements.size() + 1));
        e.setDataType(dataType);
        e.setMinLength(minLength);
        e.setMaxLength(maxLength);
        if (optional) e.setMinOccurs(0);
        elements.add(e);
    }

    public int getElementCount() {
        return elements.size();
    }

    public SchemaElement getElement(int index) {
        return (SchemaElement) elements.get(index);
    }

    @Override
    protected String kind() { return "composite"; }

    @Override
    public XmlElement toXml() {
        XmlElement e = super.toXml();
        for (int i = 0; i < elements.size(); i++) e.addChild(getElement(i).toXml());
        return e;
    }
}
