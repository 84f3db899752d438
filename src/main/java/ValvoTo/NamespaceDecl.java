package ValvoTo;

/** An XML namespace declaration: a prefix ("" for the default namespace) bound to a URI. */
class NamespaceDecl {
    private final String uri;
    private final String prefix;

    public NamespaceDecl(String uri, String prefix) {
        this.uri = uri == null ? "" : uri;
        this.prefix = prefix == null ? "" : prefix;
    }

    public String getUri() {
        return uri;
    }

    public String getPrefix() {
        return prefix;
    }



    /** Whether this declaration binds the given URI. */
    public boolean hasUri(String namespaceUri) {
        return uri.equals(namespaceUri);
    }
}
