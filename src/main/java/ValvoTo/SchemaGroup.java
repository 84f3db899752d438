package ValvoTo;

import java.util.Vector;

/**
 * A schema part that holds other parts in order: a schema, a loop or a segment.
 */
abstract class SchemaGroup extends SchemaItem {
    private final Vector childItems = new Vector();

    public void addChild(SchemaItem child) {
        childItems.add(child);
    }

    public int getChildCount() {
        return childItems.size();
    }

    public SchemaItem getChild(int index) {
        return (SchemaItem) childItems.get(index);
    }

    @Override
    public XmlElement toXml() {
        XmlElement e = super.toXml();
        for (int i = 0; i < childItems.size(); i++) e.addChild(getChild(i).toXml());
        return e;
    }
}
