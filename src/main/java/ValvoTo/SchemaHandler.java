package ValvoTo;

/**
 * Receives the parse events of a sequence's data: count, data, row, column and length of a value.
 */
interface SchemaHandler {
    void handle(DisabledFeatureCheck check, int count, String data, int row, int column, int length, ParseContext context);

    XmlElement toXml();
}
