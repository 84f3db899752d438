/*
 * Holds one parsed data element: its name, its whole value and, for a composite, the components in
 * the order they were added.
 */
package ValvoTo;

import java.util.Vector;

/**
 * One data element of a segment: its whole value and, for a composite, its components.
 */
class ElementData {
    private String name = "";
    private String value = "";
    private final Vector components = new Vector();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Null is stored as an empty string, so getValue never returns null.
        this.value = value == null ? "" : value;
    }

    public void addSubElement(SubElementData sub) {
        components.add(sub);
    }

    public int getComponentCount() {
        return components.size();
    }

    public ComponentData getComponent(int index) {
        // An index outside 0 to getComponentCount()-1 throws from Vector.get.
        return (ComponentData) components.get(index);
    }
}
