package ValvoTo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A session over a MySQL connection (ConnectionOptions) to the Server, Port, Database, User and
 * Password of a configuration, with its options and named values. A name it holds no value for
 * is asked of its lookups in turn.
 */
public class SessionImpl implements Session {
    public final Options options = new Options();
    private final Config configuration;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private ResourceLookup[] lookups;
    private ConnectionOptions connection;

    public SessionImpl(Config configuration, ResourceLookup[] lookups) {
        this.configuration = configuration;
        this.lookups = lookups == null ? new ResourceLookup[0] : lookups;
    }

    /** Connects when not connected yet; a refused login raises the server's error. */
    void open() throws SqlException {
        if (connection != null && connection.isOpen()) return;
        String server = configuration.getProperty("Server");
        String port = configuration.getProperty("Port");
        ConnectionOptions c = new ConnectionOptions(configuration, server, OsUtils.parseInt(port, 3306),
                configuration.getProperty("Database"), configuration.getProperty("User"), configuration.getProperty("Password"),
                false, null, 0, null, null, null, false);
        c.setOption("Port", port);
        c.setOption("ConnectTimeout", configuration.getProperty("ConnectTimeout"));
        c.setOption("Timeout", configuration.getProperty("Timeout"));
        try {
            c.connect();
        } catch (SqlException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SqlException("Session", ErrorUtil.describe(ex), ex);
        }
        connection = c;
    }

    void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        values.clear();
    }

    void setLookups(ResourceLookup[] lookups) { this.lookups = lookups; }

    /** The settings that the session runs with (its options). */
    public SessionImpl getSettings() { return this; }

    public Config getConfiguration() { return configuration; }

    @Override
    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The value kept under name, else the first value a lookup has for it, else null. */
    public Object get(String name) throws SqlException {
        if (values.containsKey(name)) return values.get(name);
        for (ResourceLookup lookup : lookups) {
            Vector list = lookup.getList(name);
            if (list != null && !list.isEmpty()) return list.get(0);
        }
        return null;
    }

    private ConnectionOptions connection() {
        if (connection == null) throw new IllegalStateException("The session is not open.");
        return connection;
    }

    @Override
    public PacketStream getPacketStream() { return connection().getPacketStream(); }

    @Override
    public String getEncoding() { return connection().getEncoding(); }

    @Override
    public String getCharset() { return connection().getCharset(); }

    @Override
    public String getParameterEncoding() { return connection().getParameterEncoding(); }

    @Override
    public int getCapabilities() { return connection().getCapabilities(); }

    @Override
    public boolean isPipelineMode() { return connection().isPipelineMode(); }
}
