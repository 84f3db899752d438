package ValvoTo;

import java.util.Vector;

/**
 * A record (segment) definition of a records file: its tag and fields.
 */
class RecordDef {
    private final String name;
    private final Vector fields = new Vector();

    public RecordDef(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void addField(ElementDef field) { fields.add(field); }
    public Vector getFields() { return fields; }
}
