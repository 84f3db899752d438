/*
 * Base for segment definitions that keep a tag and build their items: addElement, addComposite and
 * addDataElement all pass what they make to the abstract addItem, and toXml hands off to the
 * abstract toElement, so subclasses decide where items go and how they render.
 */
package ValvoTo;

import java.util.Vector;

/**
 * Base of a segment definition: a tag and items, with helpers that add composites and elements.
 */
abstract class SchemaBase extends SchemaGroup {
    private String tag = "";
    /**
     * Holds only composites made by addComposite, so getComposite's index counts composites alone,
     * not the elements added alongside them.
     */
    private final Vector composites = new Vector();

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    /** The text written for the segment: its tag. */
    public String getText() { return tag; }

    public abstract void addItem(SchemaItem item);

    public abstract XmlElement toElement();

    public void addElement(SchemaElement element) {
        addItem(element);
    }

    public void addComposite(String name, boolean optional) {
        CompositeDefinition c = new CompositeDefinition();
        c.setName(name);
        if (optional) c.setMinOccurs(0);
        composites.add(c);
        addItem(c);
    }

    public CompositeDefinition getComposite(int index) {
        return (CompositeDefinition) composites.get(index);
    }

    public void addDataElement(String name, int dataType, int minLength, int maxLength) {
        SchemaElement e = new SchemaElement();
        e.setName(name);
        e.setDataType(dataType);
        e.setMinLength(minLength);
        e.setMaxLength(maxLength);
        addItem(e);
    }

    @Override
    public XmlElement toXml() {
        return toElement();
    }
}
