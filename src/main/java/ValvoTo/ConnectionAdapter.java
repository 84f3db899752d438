package ValvoTo;

/**
 * The connection's properties as the MySQL provider reads them: property names ignore case, and
 * a property that is not set falls back to its synonym (Host for Server, Username for User,
 * Database for Schema).
 */
public class ConnectionAdapter implements ConnectionProperties4 {
    private static final String[][] SYNONYMS = {{"Server", "Host"}, {"User", "Username"}, {"Database", "Schema"}};
    private final ConnectionContext2 connection;

    public ConnectionAdapter(ConnectionContext2 connection) {
        this.connection = connection;
    }

    /** The connection the properties come from. */
    public ConnectionProperties4 getSource() {
        return (ConnectionProperties4) connection;
    }

    @Override
    public String getProperty(String name) {
        String value = getSource().getProperty(name);
        if (value == null) {
            for (String[] s : SYNONYMS) {
                if (s[0].equalsIgnoreCase(name)) return getSource().getProperty(s[1]);
            }
        }
        return value;
    }

    @Override
    public String[] getPropertyNames() { return getSource().getPropertyNames(); }

    @Override
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        return getSource().getColumns(catalog, schema, table);
    }

    @Override
    public TraceSink getLogger() { return getSource().getLogger(); }
}
