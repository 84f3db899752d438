package ValvoTo;

/**
 * An EDI standard's profile: its envelope segments, delimiters and how the control values of a
 * document are read. segmentNames holds, in order, the interchange header, group header, message
 * header, message trailer, group trailer and interchange trailer.
 */
abstract class SchemaNode {
    protected String[] segmentNames = new String[0];
    /** 1 for an EDIFACT-like standard (CONTRL messages), 4 when schemas are found by file name. */
    protected int docType = 4;
    protected SchemaNode parent;
    private String version = "";
    private DelimiterSet delimiters;

    public void reset() {
        version = "";
        delimiters = null;
    }

    public void dispose() {
        reset();
    }

    public abstract int getTagLength();

    public abstract void initDelimiters(DelimiterSet delimiterSet);

    public abstract String getSenderId(PathNode node);

    public abstract String getReceiverId(PathNode node);

    public abstract String getControlNumber(PathNode node);

    public abstract String getDocumentType(PathNode node);

    public abstract void readVersion(PathNode node);

    public abstract String getDefaultVersion();

    public abstract String getGroupControlNumber(PathNode node);

    public abstract PathNode parse(DocumentContext context, String fileData);

    public abstract boolean hasGroups();

    public abstract void initInterchange(PathNode node);

    public abstract void initGroup(PathNode node);

    public abstract void initBatch(PathNode node);

    public abstract void initMessage(Schema schema, String code, PathNode node);

    public abstract SchemaSequence getSegment(String id);

    /** The profile's delimiters, made by initDelimiters on first use. */
    public DelimiterSet getDelimiters() {
        if (delimiters == null) {
            delimiters = new DelimiterSet();
            initDelimiters(delimiters);
        }
        return delimiters;
    }

    public void setVersion(String version) {
        this.version = version == null ? "" : version;
    }

    /** The version read from the document, else the profile's default. */
    public String getVersion() {
        return version.length() > 0 ? version : getDefaultVersion();
    }

    /** Schema keys are the version, a hyphen and the message type, as "00401-850". */
    public String getPrefix() {
        return getVersion();
    }

    public int getDocType() {
        return docType;
    }

    public SchemaNode getParent() {
        return parent;
    }

    /** The role of a segment tag: its index in segmentNames, or -1 for a data segment. */
    public int roleOf(String tag) {
        for (int i = 0; i < segmentNames.length; i++)
            if (segmentNames[i] != null && segmentNames[i].equals(tag)) return i;
        return -1;
    }

    public boolean isInterchangeSegment(String tag) {
        int r = roleOf(tag);
        return r == 0 || r == 5;
    }

    public boolean isFunctionalGroupSegment(String tag) {
        int r = roleOf(tag);
        return r == 1 || r == 4;
    }

    public boolean isTransactionSetSegment(String tag) {
        int r = roleOf(tag);
        return r == 2 || r == 3;
    }
}
