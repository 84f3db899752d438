/*
 * Keeps a composite element's fields in insertion order; toXml writes the element's own XML first,
 * then appends one child per field in that order.
 */
package ValvoTo;

import java.util.Vector;

/**
 * A composite element: its fields in order.
 */
class SchemaComposite extends SchemaElement {
    private final Vector fields = new Vector();

    public void addField(SchemaField field) {
        fields.add(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Zero-based index in insertion order; out-of-range throws from Vector.
     */
    public SchemaField getField(int index) {
        return (SchemaField) fields.get(index);
    }

    @Override
    protected String kind() { return "composite"; }

    @Override
    public XmlElement toXml() {
        XmlElement e = super.toXml();
        for (int i = 0; i < fields.size(); i++) e.addChild(getField(i).toXml());
        return e;
    }
}
