/*
 * Supplies the fixed layout of one segment-based EDI format. The constructor builds in-memory
 * definitions for the STX, BAT, EOB and END segments, initDelimiters sets '+', apostrophe, ':',
 * '?' and '=' as separators, and parse hands the text to a private SegmentParser that starts at
 * the STX definition. The header accessors read values from parsed nodes: the control number from
 * element 0, the document type from element 1, and the version from the second component of
 * element 1 in an MHD segment. Sender, receiver, group control number and default version are
 * always empty, and the format has no group level.
 */
package ValvoTo;

/**
 * Segment profile for documents built from STX, BAT, MHD, MTR, EOB and END segments.
 */

class EdiSegmentProfile extends SchemaNode {

    /**
     * One parser is reused for every parse call. Its listener is cleared at construction and on
     * reset, and parseDocument resets it before each run.
     */
    private SegmentParser writer = new SegmentParser();
    private SchemaSequence stxSegment = new SchemaSequence();
    private SchemaSequence batSegment = new SchemaSequence();
    private SchemaSequence eobSegment = new SchemaSequence();
    private SchemaSequence endSegment = new SchemaSequence();

    public EdiSegmentProfile() {
        writer.setListener((ParseListener) null);

        // Six names are listed, but only four get definitions below. MHD and MTR have none here,
        // so getSegment returns null for them.
        segmentNames = new String[6];
        segmentNames[0] = "STX";
        segmentNames[1] = "BAT";
        segmentNames[2] = "MHD";
        segmentNames[3] = "MTR";
        segmentNames[4] = "EOB";
        segmentNames[5] = "END";

        initSegment(segmentNames[0], stxSegment);
        initSegment(segmentNames[1], batSegment);
        initSegment(segmentNames[4], eobSegment);
        initSegment(segmentNames[5], endSegment);
    }

    @Override
    public void reset() {
        super.reset();
        writer.setListener((ParseListener) null);
    }

    @Override
    public int getTagLength() {
        // Three matches the length of each of the six segment names.
        return 3;
    }

    @Override
    public void dispose() {
        super.dispose();
        writer.dispose();
    }

    @Override
    public void initDelimiters(DelimiterSet delimiterSet) {
        delimiterSet.setElementSeparator('+');
        delimiterSet.setSegmentSeparator('\'');
        delimiterSet.setCompositeSeparator(':');
        delimiterSet.setRepeatSeparator('\0');
        delimiterSet.setEscapeCharacter('?');
        delimiterSet.setNamespaceSeparator('=');
    }

    @Override
    public String getSenderId(PathNode schemaNode) {
        return "";
    }

    @Override
    public String getReceiverId(PathNode schemaNode) {
        return "";
    }


    @Override
    public String getControlNumber(PathNode schemaNode) {
        return schemaNode.getElementValue(0);
    }

    @Override
    public String getDocumentType(PathNode schemaNode) {
        String generatedNumber = "";

        // If element 1 is a composite, its first component is returned; otherwise its plain value
        // is returned.
        ElementData elementData = schemaNode.getElement(1);

        if (elementData.getComponentCount() > 0) {
            ComponentData cd = elementData.getComponent(0);
            generatedNumber = cd.getValue();
        } else {
            generatedNumber = elementData.getValue();
        }

        return generatedNumber;
    }

    @Override
    public void readVersion(PathNode schemaNode) {
        String generatedNumber = "";

        // Only MHD nodes set the version. Other tags, or an element 1 with fewer than two
        // components, leave the current version unchanged.
        if ("MHD".equals(schemaNode.getTag())) {
            ElementData elementData = schemaNode.getElement(1);
            if (elementData.getComponentCount() >= 2) {
                ComponentData cd = elementData.getComponent(1);
                generatedNumber = cd.getValue();

                setVersion(generatedNumber);
            }
        }
    }

    @Override
    public String getDefaultVersion() {
        return "";
    }

    @Override
    public String getGroupControlNumber(PathNode schemaNode) {
        return "";
    }

    @Override
    public PathNode parse(DocumentContext context, String fileData) throws SftpException {
        return parseDocument(context, fileData);
    }

    @Override
    public boolean hasGroups() {
        return false;
    }

    @Override
    public void initInterchange(PathNode batchNode) {
        batchNode.setSegment(getSegment("STX"));
    }

    @Override
    public void initGroup(PathNode groupNode) {
    }

    @Override
    public void initBatch(PathNode transactionSet) {
        transactionSet.setSegment(getSegment("BAT"));
    }

    @Override
    public void initMessage(Schema schema, String code, PathNode node) {
        // With a schema, message definition 0 is attached to the node; without one, the node only
        // gets the segment name MHD.
        if (schema != null) {
            // The schema must be a DocumentSchema, or the cast throws ClassCastException.
            DocumentSchema docSchema = (DocumentSchema) schema;
            int messageStructureId = 0;
            MessageDefinition messages = docSchema.getMessage(messageStructureId);
            node.setMessage(messages);
        } else {
            node.setSegmentName("MHD");
        }
    }

    @Override
    public SchemaSequence getSegment(String id) {
        // Any other id, including MHD and MTR, returns null.
        SchemaSequence result = null;

        if ("STX".equals(id)) {
            result = stxSegment;
        } else if ("BAT".equals(id)) {
            result = batSegment;
        } else if ("EOB".equals(id)) {
            result = eobSegment;
        } else if ("END".equals(id)) {
            result = endSegment;
        }

        return result;
    }

    private PathNode parseDocument(DocumentContext context, String fileData) throws SftpException {
        // The text must begin literally with STX. Any leading character, such as whitespace or a
        // byte order mark, fails with error 1099.
        if (!fileData.startsWith("STX"))
            throw new SftpException(1099, "Could not locate STX segment. Make sure the Encoding set matches the document encoding.");

        DelimiterSet delimiterSet = this.getDelimiters();

        // The steps run in order: reset, then delimiters, then start segment, then parse, then
        // finish. The result is read only after finish.
        writer.reset();
        writer.setDelimiters(delimiterSet);
        writer.setStartSegment(getSegment("STX"));
        writer.parse(context, fileData);
        writer.finish();

        return writer.getResult();
    }

    private void initSegment(String segmentId, SchemaSequence segment) {
        segment.setName(segmentId);
        segment.setTag(segmentId);

        // STX gets four composites, STX1 to STX4, with two components each, followed by four
        // simple elements, STX5 to STX8.
        if ("STX".equals(segmentId)) {
            segment.addComposite("STX1", false);
            CompositeDefinition composite2 = segment.getComposite(0);
            composite2.addElement(1, 0, -1, false);
            composite2.addElement(3, 1, 1, false);

            segment.addComposite("STX2", false);
            CompositeDefinition composite4 = segment.getComposite(1);
            composite4.addElement(3, 0, -1, true);
            composite4.addElement(3, 0, -1, true);

            segment.addComposite("STX3", false);
            CompositeDefinition composite5 = segment.getComposite(2);
            composite5.addElement(3, 0, -1, false);
            composite5.addElement(3, 0, -1, true);

            segment.addComposite("STX4", false);
            CompositeDefinition composite6 = segment.getComposite(3);
            composite6.addElement(5, 6, 6, false);
            composite6.addElement(6, 6, 6, true);

            segment.addElement("STX5", 3, 0, -1, false);
            segment.addElement("STX6", 3, 0, -1, true);
            segment.addElement("STX7", 3, 0, -1, true);
            segment.addElement("STX8", 3, 1, 1, true);
        } else if (PathUtils.matches(segmentId, "BAT")) {
        } else if (PathUtils.matches(segmentId, "EOB")) {
        } else if (PathUtils.matches(segmentId, "END")) {
            segment.addDataElement("END1", 4, 1, 5);
        }
    }
}
