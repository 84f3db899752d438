/*
 * Stand-in for a database vendor's JDBC driver, for tests on a machine without that vendor's server.
 * It is not the vendor's driver: it accepts the vendor's URL prefix (jdbc:oracle:, jdbc:db2:, ...)
 * and hands every connection on to an in-memory H2 database (com.h2database:h2 from Maven Central)
 * in that vendor's compatibility mode, one database per vendor and URL database name, kept while the
 * JVM runs. User and password are passed on to H2 unchanged.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class StandInDriver implements Driver {
    private final String prefix;
    private final String mode;

    protected StandInDriver(String prefix, String mode) {
        this.prefix = prefix;
        this.mode = mode;
    }

    /** Registers a driver with DriverManager, as vendors' drivers do when their class is loaded. */
    protected static void register(Driver d) {
        try {
            DriverManager.registerDriver(d);
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** The H2 URL for a vendor URL: the last word of the vendor's database part (or DESCRIPTION) names the H2 database. */
    public String h2Url(String url) {
        String rest = url.substring(prefix.length());
        int semi = rest.indexOf(';');
        if (semi >= 0) rest = rest.substring(0, semi);
        String[] words = rest.split("[/:@?=()]");
        String db = "default";
        for (int i = words.length - 1; i >= 0; i--) {
            if (words[i].matches("[A-Za-z_][A-Za-z0-9_]*")) { db = words[i]; break; }
        }
        String vendor = prefix.replaceAll("[^A-Za-z]", "");
        return "jdbc:h2:mem:" + vendor + "_" + db + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";
    }

    /**
     * A connection to the H2 database of the URL: the vendor's catalog made by setUp, and each SQL
     * text of a prepare call put into H2's form by rewrite; own may answer a call itself.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Properties p = new Properties();
        p.setProperty("user", info == null ? "" : info.getProperty("user", ""));
        p.setProperty("password", info == null ? "" : info.getProperty("password", ""));
        Connection h2 = new org.h2.Driver().connect(h2Url(url), p);
        setUp(h2);
        String database = h2Url(url).replaceAll("^jdbc:h2:mem:[a-z]+_([^;]*);.*$", "$1");
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {connectionType()}, (proxy, method, args) -> {
            Object answer = own(h2, database, method, args);
            if (answer != PASS) return answer;
            if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) args[0] = rewrite((String) args[0]);
            try {
                return method.invoke(h2, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /** What own answers for a call that the H2 connection takes. */
    protected static final Object PASS = new Object();

    /** The interface of the vendor's connections. */
    protected Class<? extends Connection> connectionType() { return Connection.class; }

    /** Makes the vendor's catalog views in a new connection's database. */
    protected void setUp(Connection h2) throws SQLException { }

    /** The SQL text of a vendor's statement in H2's form. */
    protected String rewrite(String sql) { return sql; }

    /** The answer to a call that H2 cannot give (database: the URL's database name), or PASS. */
    protected Object own(Connection h2, String database, Method method, Object[] args) throws SQLException { return PASS; }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() { return 1; }

    @Override
    public int getMinorVersion() { return 0; }

    @Override
    public boolean jdbcCompliant() { return false; }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
