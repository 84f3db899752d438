/*
 * Builds a Schema tree from the structure and record definitions that PyRecordsParser reads from
 * one file. parse stores the record definitions in records before adding any segment, because
 * addSegment looks up each segment's record there by tag. addSegment recurses through the segment
 * tree: a segment without sub-segments becomes one sequence, while one with sub-segments becomes a
 * loop holding its own sequence followed by its sub-segments. Record fields become elements, and
 * composite fields gain their component fields.
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads a schema from a Python grammar file and the records file it imports (see PyRecordsParser).
 * The schema is named version-code from the file name, as "00401-850".
 */
class WsdlParser {
    /**
     * Record definitions keyed by segment tag, replaced on each parse; addSegment fails for any
     * tag missing here.
     */
    private Hashtable records;

    public Schema parse(String path) {
        FileInfo info = PyRecordsParser.parseFile(path);
        records = info.getRecordDefs();
        Schema schema = new Schema();
        // Only a kind of zero or more gives the schema a name and version; otherwise both stay
        // unset.
        if (info.getKind() >= 0) {
            schema.setName(info.getVersion() + "-" + info.getCode());
            schema.setVersion(info.getVersion());
        }
        if (info.getStructure() == null) throw new SftpException(1044, path + " defines no structure.");
        addSegment(schema, info.getStructure());
        return schema;
    }

    private void addSegment(SchemaGroup parent, SegmentDef def) {
        SchemaSequence seq = new SchemaSequence();
        seq.setName(def.getTag());
        seq.setTag(def.getTag());
        seq.setMinOccurs(def.getMinOccurs());
        seq.setMaxOccurs(def.getMaxOccurs());
        RecordDef record = (RecordDef) records.get(def.getTag());
        if (record == null) throw new SftpException(1044, "Record " + def.getTag() + " is not defined in the records file.");
        Vector fields = record.getFields();
        // The first field of a record is its tag.
        for (int i = 1; i < fields.size(); i++) seq.addElement(toElement((ElementDef) fields.get(i)));
        Vector subs = def.getSegments();
        if (subs.isEmpty()) {
            parent.addChild(seq);
            return;
        }
        SchemaLoop loop = new SchemaLoop();
        loop.setName(def.getTag() + "Loop");
        loop.setMinOccurs(def.getMinOccurs());
        loop.setMaxOccurs(def.getMaxOccurs());
        // The loop carries the segment's occurrence range, so its leading sequence appears once
        // per pass of the loop.
        seq.setMaxOccurs(1);
        loop.addChild(seq);
        for (int i = 0; i < subs.size(); i++) addSegment(loop, (SegmentDef) subs.get(i));
        parent.addChild(loop);
    }

    private SchemaElement toElement(ElementDef def) {
        SchemaElement e;
        if (def.isComposite()) {
            SchemaComposite c = new SchemaComposite();
            for (int i = 0; i < def.getChildren().size(); i++)
                c.addField((SchemaField) fill(new SchemaField(), (ElementDef) def.getChildren().get(i)));
            e = c;
        } else {
            e = new SchemaElement();
        }
        return fill(e, def);
    }

    private static SchemaElement fill(SchemaElement e, ElementDef def) {
        e.setName(def.getName());
        e.setUsage(def.getUsage() == 'M' ? "M" : "O");
        e.setMinLength(def.getMinLength());
        e.setMaxLength(def.getMaxLength());
        String t = def.getDataType().toUpperCase();
        // Type "R" and any type starting with "N" (such as "N2") map to 4, "DT" to 5, "TM" to 6,
        // and every other type to 3; case is ignored.
        e.setDataType(t.equals("R") || t.startsWith("N") ? 4 : t.equals("DT") ? 5 : t.equals("TM") ? 6 : 3);
        return e;
    }
}
