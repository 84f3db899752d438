package ValvoTo;

/**
 * The tag names of a structured (JSON or XML) EDI document, and the profile that tells which
 * segments belong to the interchange, group and message envelopes.
 */
class EdiSyntax {
    public String metaTag = "Meta";
    public String functionalGroupTag = "FunctionalGroups";
    public String transactionSetTag = "TransactionSets";
    public String segmentTag = "Segments";
    public String nameTag = "Name";
    public String unaTag = "UNA";
    public String valueTag = "Value";
    public String ignoredTag = "Type";
    public String pathTag = "Path";

    private final SchemaNode rules;

    public EdiSyntax(SchemaNode rules) {
        this.rules = rules;
    }

    public SchemaNode getRules() {
        return rules;
    }
}
