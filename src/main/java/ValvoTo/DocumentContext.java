package ValvoTo;

/**
 * What a parse needs besides the text: the standard's profile and the schemas to read messages with.
 */
class DocumentContext {
    private final SchemaNode profile;
    private final SchemaLoader loader;

    public DocumentContext(SchemaNode profile, SchemaLoader loader) {
        this.profile = profile;
        this.loader = loader;
    }

    public SchemaNode getProfile() {
        return profile;
    }

    /** The loaded schema for a message type, or null when there is no loader or no match. */
    public Schema findSchema(String messageType) {
        return loader == null ? null : loader.findSchema(profile, messageType);
    }
}
