/*
 * Holds one element definition, with defaults of usage 'C', minimum length 0 and maximum -1. A
 * composite holds its sub-definitions in the order they were added.
 */
package ValvoTo;

import java.util.Vector;

/**
 * An element of a records file: name, usage ('M' or 'C'), lengths and data type, or sub-elements
 * for a composite.
 */
class ElementDef {
    private String name = "";
    private char usage = 'C';
    private int minLength;
    private int maxLength = -1;
    private String dataType = "";
    private final Vector children = new Vector();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public char getUsage() { return usage; }
    public void setUsage(char usage) { this.usage = usage; }
    public int getMinLength() { return minLength; }
    public void setMinLength(int n) { minLength = n; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int n) { maxLength = n; }
    public String getDataType() { return dataType; }
    public void setDataType(String t) { dataType = t; }
    public void addChild(ElementDef child) { children.add(child); }
    /**
     * Returns the live list, so changes made by a caller affect this definition.
     */
    public Vector getChildren() { return children; }
    /**
     * Only added children make an element composite, so a definition with no children counts as
     * simple.
     */
    public boolean isComposite() { return !children.isEmpty(); }
}
