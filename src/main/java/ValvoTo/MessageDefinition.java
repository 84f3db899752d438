package ValvoTo;

/**
 * The definition a message is read with: the schema of its transaction set.
 */
class MessageDefinition {
    private final Schema schema;

    public MessageDefinition(Schema schema) {
        this.schema = schema;
    }

    public String getName() {
        return schema.getName();
    }

    public Schema getSchema() {
        return schema;
    }
}
