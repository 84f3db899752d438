package ValvoTo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JDBC connection to the destination of CACHE and REPLICATE: CacheDriver and CacheConnection,
 * else the embedded database in CacheLocation. Queries in the driver's own SQL have their
 * [bracketed] names quoted as the destination quotes them and their @parameters bound in order.
 */
class DestinationConnection implements SqlConnection {
    private static final Pattern TOKENS = Pattern.compile("'(?:[^']|'')*'|\\[([^\\]]*)\\]|@(\\w+)");

    /** The embedded driver, and the database in CacheLocation that it opens when no CacheConnection is set. */
    static final String EMBEDDED_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    static final String EMBEDDED_DATABASE = "repl_sync_status.db";

    private final Config config;
    private final boolean dedicated;
    private Connection connection;
    private boolean hasSqlInfo;

    DestinationConnection(Config config, boolean dedicated) {
        this.config = config;
        this.dedicated = dedicated;
    }

    @Override
    public void open() throws Exception {
        if (connection != null) return;
        connection = connect(config, EMBEDDED_DATABASE);
        hasSqlInfo = exists(connection, "SYS_SQLINFO");
    }

    /**
     * A JDBC connection to the destination: CacheDriver and CacheConnection when set (a jdbc: URL, or
     * Name=value pairs for the dialect of CacheProvider), otherwise
     * the embedded Derby database of that file name in CacheLocation (or the temporary folder).
     */
    static Connection connect(Config config, String embeddedDatabase) throws Exception {
        String url = config.getProperty("CacheConnection");
        String driver = config.getProperty("CacheDriver");
        if (DriverUtils.isNullOrEmpty(url)) {
            String location = config.getProperty("CacheLocation");
            if (DriverUtils.isNullOrEmpty(location)) location = System.getProperty("java.io.tmpdir");
            url = "jdbc:derby:" + new java.io.File(location, embeddedDatabase).getPath() + ";create=true";
            driver = EMBEDDED_DRIVER;
        } else if (!url.regionMatches(true, 0, "jdbc:", 0, 5)) {
            // Name=value pairs: the connection of the destination dialect that CacheProvider names
            ReplicatedAccess access = CacheDataContext.create(config).getAccess();
            access.connect();
            return access.connection;
        }
        if (DriverUtils.isNullOrEmpty(driver)) return java.sql.DriverManager.getConnection(url);
        return DriverLoader.load(driver).connect(url, new java.util.Properties());
    }

    /** Whether the database has a table of that name, as written or in upper or lower case. */
    static boolean exists(Connection connection, String table) throws Exception {
        java.sql.DatabaseMetaData md = connection.getMetaData();
        for (String name : new String[] {table, table.toUpperCase(), table.toLowerCase()}) {
            try (ResultSet rs = md.getTables(null, null, name, null)) {
                if (rs.next()) return true;
            }
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                connection = null;
            }
        }
    }

    @Override
    public Info getInfo() {
        return new Info(dedicated, hasSqlInfo);
    }

    @Override
    public DataStatement prepareStatement(Command command) throws Exception {
        if (connection == null) throw new SqlException("DestinationConnection", "The destination connection is not open.");
        String quote = connection.getMetaData().getIdentifierQuoteString();
        quote = quote == null || quote.trim().isEmpty() ? "" : quote.trim();
        List<String> names = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();
        Matcher m = TOKENS.matcher(command.getQuery().getText());
        while (m.find()) {
            String r = m.group(1) != null ? quote + m.group(1) + quote : m.group(2) != null ? "?" : m.group();
            if (m.group(2) != null) names.add(m.group(2));
            m.appendReplacement(sql, Matcher.quoteReplacement(r));
        }
        m.appendTail(sql);
        return new Statement(command, connection.prepareStatement(sql.toString()), names);
    }

    @Override
    public DataSet executeQuery(DataStatement statement, ItemList parameters, int maxRows) throws Exception {
        Statement st = (Statement) statement;
        for (int i = 0; i < st.names.size(); i++) {
            ParamInfo p = parameters == null ? null : ReplicationLogger.findByName(parameters, st.names.get(i));
            if (p == null) throw new SqlException("DestinationConnection", "No value is given for the parameter @" + st.names.get(i) + ".");
            Object v = p.getValue();
            st.ps.setObject(i + 1, v instanceof DateCalculator ? new java.sql.Timestamp(((DateCalculator) v).getTime()) : v);
        }
        st.ps.setMaxRows(Math.max(maxRows, 0));
        if (!st.ps.execute()) {
            int count = st.ps.getUpdateCount();
            return new DataSet() {
                public boolean next() { return false; }

                public void close() { }

                public int getUpdateCount() { return count; }
            };
        }
        ResultSet rs = st.ps.getResultSet();
        return new DataSet() {
            @Override
            public boolean next() throws Exception { return rs.next(); }

            @Override
            public void close() throws Exception { rs.close(); }

            /** The value of a column, counted from 0; timestamps as DateCalculator. */
            @Override
            public Object getValue(int column) throws Exception {
                Object v = rs.getObject(column + 1);
                return v instanceof java.sql.Timestamp ? new DateCalculator(((java.sql.Timestamp) v).getTime()) : v;
            }

            /** VARCHAR reads any value as its text, TIMESTAMP as a DateCalculator (null stays null). */
            @Override
            public Object getValue(int column, int sqlType) throws Exception {
                if (sqlType == java.sql.Types.VARCHAR) return rs.getString(column + 1);
                if (sqlType != java.sql.Types.TIMESTAMP) return getValue(column);
                java.sql.Timestamp t = rs.getTimestamp(column + 1);
                return t == null ? null : new DateCalculator(t.getTime());
            }

            @Override
            public int getColumnCount() {
                try {
                    return rs.getMetaData().getColumnCount();
                } catch (java.sql.SQLException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            }
        };
    }

    /** A prepared query and the names of its parameters in order. */
    private static final class Statement implements DataStatement {
        final Command command;
        final PreparedStatement ps;
        final List<String> names;

        Statement(Command command, PreparedStatement ps, List<String> names) {
            this.command = command;
            this.ps = ps;
            this.names = names;
        }

        @Override
        public Command getCommand() { return command; }

        @Override
        public void close() throws Exception { ps.close(); }
    }
}
