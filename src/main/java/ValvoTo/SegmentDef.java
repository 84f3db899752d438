package ValvoTo;

import java.util.Vector;

/**
 * A node of a structure file: a segment tag, how often it occurs and the segments nested below it.
 */
class SegmentDef {
    private String tag = "";
    private int minOccurs;
    private int maxOccurs = 1;
    private final Vector segments = new Vector();

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public int getMinOccurs() { return minOccurs; }
    public void setMinOccurs(int n) { minOccurs = n; }
    public int getMaxOccurs() { return maxOccurs; }
    public void setMaxOccurs(int n) { maxOccurs = n; }
    public void addSegment(SegmentDef s) { segments.add(s); }
    public Vector getSegments() { return segments; }
}
