/*
 * Converts an EDI dictionary source into a Schema tree. parseDocument reads the source into an
 * EdiDictionary, copies its standard, version and release, then walks the structure recursively.
 * Group nodes become SchemaLoop children, and other nodes become SchemaSequence segments whose
 * elements are resolved by reference and expanded into SchemaField or SchemaComposite entries.
 * Loop and segment names go through PathUtils.uniqueName with a cache that lives as long as the
 * builder.
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.Vector;

class EdiDocumentBuilder extends ConfigBase {
    /**
     * Passed to every uniqueName call of this instance and never cleared, so names from one
     * parseDocument call remain in it for later calls on the same builder.
     */
    private Hashtable cache;

    public EdiDocumentBuilder() {
        cache = new Hashtable();
    }

    public Schema parseDocument(String source) throws SftpException {
        EdiDictionary parser = new EdiDictionary();
        EdiDictionaryReader parser2 = new EdiDictionaryReader(parser);

        parser2.read(source);

        Schema doc = new Schema();

        // Standard 0 maps to X12 and 1 to EFACT; any other value leaves the schema standard unset.
        switch (parser.getStandard()) {
            case 0: {
                doc.setStandard("X12");
                break;
            }
            case 1: {
                doc.setStandard("EFACT");
                break;
            }
        }
        doc.setVersion(parser.getVersion());
        doc.setRelease(parser.getRelease());

        buildGroups(doc, parser, parser.getStructure());

        return doc;
    }

    private void buildGroups(SchemaGroup parent, EdiDictionary parser, Vector chain) {
        for (int i = 0; i < chain.size(); i++) {
            EdiNode delegate = (EdiNode) chain.get(i);

            if (delegate.isGroup()) {
                SchemaLoop loop = new SchemaLoop();

                // Loop names are the node id plus the suffix Loop, so id N1 gives N1Loop before
                // uniqueName is applied.
                loop.setName(PathUtils.uniqueName(cache,
                        delegate.getId() + "Loop",
                        true));
                loop.setUsage(delegate.getUsage());
                loop.setMaxUse(delegate.getMaxUse());

                buildGroups(loop, parser, delegate.getChildren());
                parent.addChild(loop);
            } else {
                SchemaSequence sequence = new SchemaSequence();
                sequence.setUsage(delegate.getUsage());
                sequence.setMaxUse(delegate.getMaxUse());
                sequence.setId(delegate.getId());
                sequence.setName(PathUtils.uniqueName(cache,
                        delegate.getName(), false));

                // The segment definition is looked up by the node's reference; if none is found,
                // the sequence is still added, but with no description and no elements.
                EdiNode segment =
                        parser.findSegment(delegate.getRef());

                if (segment != null) {
                    ((SchemaGroup) sequence).setDescription(segment.getDescription());
                    addElements(sequence, parser, segment.getChildren());
                }

                parent.addChild(sequence);
            }
        }
    }

    /**
     * seq_number counts every element emitted for this segment across all nodes and repeats, so
     * positions run on through the whole segment; a node whose repeat is 0 emits nothing and does
     * not advance it.
     */
    private void addElements(SchemaSequence parent, EdiDictionary parser, Vector chain) {
        int seq_number = 0;

        for (int i = 0; i < chain.size(); i++) {
            EdiNode etype = (EdiNode) chain.get(i);
            EdiNode element = etype;

            // A non-empty reference means the node points at a shared element definition, which
            // supplies the type and lengths; otherwise the node is its own definition.
            if (!PathUtils.isEmpty(etype.getRef())) {
                element = parser.findElement(etype.getRef());
            }

            SchemaElement vec = null;

            // Each repeat becomes a separate entry: an element with repeat 3 placed after two
            // single elements gets positions 3, 4 and 5.
            for (int j = 0; j < etype.getRepeat(); j++) {
                if (element.isGroup()) {
                    vec = buildComposite(etype, element, parser,
                            parent.getName(), ++seq_number);
                } else {
                    vec = buildElement(etype, element, parser,
                            parent.getName(), ++seq_number);
                }

                vec.setDescription(element.getDescription());
                parent.addElement(vec);
            }
        }
    }

    /**
     * A repeated composite is named from the segment name and its position through indexedName; a
     * single one keeps the referencing node's name.
     */
    private SchemaComposite buildComposite(EdiNode delegate,
                                                           EdiNode element, EdiDictionary parser, String group, int seq_number) {
        SchemaComposite composite = new SchemaComposite();

        if (delegate.getRepeat() <= 1) {
            composite.setName(delegate.getName());
        } else {
            composite.setName(PathUtils.indexedName(group, seq_number));
        }

        composite.setUsage(delegate.getUsage());
        composite.setMaxUse(delegate.getMaxUse());

        // Field positions restart at 1 inside each composite, and repeated subfields are named
        // from the composite's name rather than the segment's.
        int seq_number2 = 0;
        Vector chain = element.getChildren();

        for (int i = 0; i < chain.size(); i++) {
            EdiNode subdelegate = (EdiNode) chain.get(i);
            EdiNode subelement = subdelegate;

            // A subelement is resolved through a reference. Without one, the node itself serves
            // as the subelement.
            if (!PathUtils.isEmpty(subdelegate.getRef())) {
                subelement = parser.findElement(subdelegate.getRef());
            }

            for (int j = 0; j < subdelegate.getRepeat(); j++) {
                composite.addField(buildElement(subdelegate, subelement, parser,
                        composite.getName(), ++seq_number2));
            }
        }

        return composite;
    }

    /**
     * Usage and max use come from the referencing node, while lengths, data type and code list
     * come from the resolved definition, so one shared element can carry different usage per
     * segment.
     */
    private SchemaField buildElement(EdiNode delegate,
                                                              EdiNode element, EdiDictionary parser, String group, int seq_number) {
        SchemaField vec = new SchemaField();

        if (delegate.getRepeat() <= 1) {
            vec.setName(delegate.getName());
        } else {
            vec.setName(PathUtils.indexedName(group, seq_number));
        }

        vec.setUsage(delegate.getUsage());
        vec.setMaxUse(delegate.getMaxUse());

        vec.setMinLength(element.getMinLength());
        vec.setMaxLength(element.getMaxLength());
        vec.setDataType(mapDataType(element.getDataType()));

        Vector values = parser.findCodes(element.getCodeListId());

        // setCodes is only called when the dictionary has a code list for the id.
        if (values != null) {
            vec.setCodes(values);
        }

        return vec;
    }

    /**
     * Maps a normalized type name to an integer code: decimal gives 4, date 5 and time 6, while
     * string or any unrecognized name gives 3.
     */
    private int mapDataType(String type) {
        String type2 = PathUtils.normalize(type);

        if (type2.equals("string")) {
            return 3;

        }

        if (type2.equals("decimal")) {
            return 4;
        }

        if (type2.equals("time")) {
            return 6;
        }

        if (type2.equals("date")) {
            return 5;
        }

        return 3;
    }
}
