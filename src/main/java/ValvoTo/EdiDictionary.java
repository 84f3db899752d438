package ValvoTo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The content of an EDI dictionary file: standard (0 X12, 1 EDIFACT, -1 other), version,
 * release, the message structure and the segments, elements and code lists it refers to.
 */
class EdiDictionary {
    private int standard = -1;
    private String version = "";
    private String release = "";
    private Vector structure = new Vector();
    private final Hashtable segments = new Hashtable();
    private final Hashtable elements = new Hashtable();
    private final Hashtable codes = new Hashtable();

    public int getStandard() { return standard; }
    public void setStandard(int s) { standard = s; }
    public String getVersion() { return version; }
    public void setVersion(String v) { version = v; }
    public String getRelease() { return release; }
    public void setRelease(String r) { release = r; }
    public Vector getStructure() { return structure; }
    public void setStructure(Vector s) { structure = s; }

    public void addSegment(EdiNode n) { segments.put(n.getId(), n); }
    public void addElement(EdiNode n) { elements.put(n.getId(), n); }
    public void addCodes(String id, Vector values) { codes.put(id, values); }

    public EdiNode findSegment(String id) { return id == null ? null : (EdiNode) segments.get(id); }

    /** The element or composite with that id; an unknown id is an error of the dictionary. */
    public EdiNode findElement(String id) {
        EdiNode n = (EdiNode) elements.get(id);
        if (n == null) throw new SftpException(1044, "Element " + id + " is not defined in the dictionary.");
        return n;
    }

    public Vector findCodes(String id) { return id == null ? null : (Vector) codes.get(id); }
}
