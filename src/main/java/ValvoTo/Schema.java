package ValvoTo;

/**
 * A loaded schema: the structure of one message (transaction set) of a standard and version.
 */
class Schema extends SchemaGroup implements DocumentSchema {
    private String standard = "";
    private String version = "";
    private String release = "";

    public String getStandard() { return standard; }
    public void setStandard(String s) { standard = s == null ? "" : s; }
    public String getVersion() { return version; }
    public void setVersion(String s) { version = s == null ? "" : s; }
    public String getRelease() { return release; }
    public void setRelease(String s) { release = s == null ? "" : s; }

    /** A schema describes one message. */
    @Override
    public int getMessageCount() {
        return 1;
    }

    @Override
    public MessageDefinition getMessage(int index) {
        if (index != 0) throw new SftpException(1044, "Message " + index + " is not defined in schema " + getName() + ".");
        return new MessageDefinition(this);
    }

    /** The first segment or loop of this schema named name, searched depth first; null if none. */
    public SchemaItem find(String name) {
        return find(this, name);
    }

    private static SchemaItem find(SchemaGroup g, String name) {
        for (int i = 0; i < g.getChildCount(); i++) {
            SchemaItem c = g.getChild(i);
            if (c.getName().equals(name)) return c;
            if (c instanceof SchemaLoop) {
                SchemaItem f = find((SchemaGroup) c, name);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Override
    protected String kind() { return "schema"; }
}
