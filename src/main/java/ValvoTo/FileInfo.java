package ValvoTo;

import java.util.Hashtable;

/**
 * What a grammar file yields: kind of file name (0 numeric, 1 alphanumeric, -1 neither), message
 * code and version from the name, the record definitions and the root of the structure.
 */
class FileInfo {
    private int kind = -1;
    private String code = "";
    private String version = "";
    private Hashtable recordDefs = new Hashtable();
    private SegmentDef structure;

    public int getKind() { return kind; }
    public void setKind(int kind) { this.kind = kind; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public Hashtable getRecordDefs() { return recordDefs; }
    public void setRecordDefs(Hashtable defs) { recordDefs = defs; }
    public SegmentDef getStructure() { return structure; }
    public void setStructure(SegmentDef s) { structure = s; }
}
