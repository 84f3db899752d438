/*
 * Registers itself with DriverManager when the class loads, then serves URLs that start with
 * ConnectionConfig.urlPrefix, compared without regard to case. connect runs a URL through
 * parseUrl, which lays its Name=Value; pairs over the caller's Properties. It then runs the result
 * through withDefaults, which fills unset properties with their defaults, and hands that to
 * MysqlConnection.open. getPropertyInfo reuses parseUrl to report each defined property, and the
 * major and minor versions come from the provider's dotted Version string.
 */
package ValvoTo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver that a JDBC host loads. URLs begin with ConnectionConfig.urlPrefix and go on
 * with Name=Value; pairs, the properties of ConnectionConfig.getConnectionProperties().
 */
public class MysqlDriver implements java.sql.Driver {
  static {
    // A failure to register is rethrown as ExceptionInInitializerError, so the class fails to load
    // instead of staying loaded but unregistered.
    try {
      DriverManager.registerDriver(new MysqlDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.regionMatches(true, 0, ConnectionConfig.urlPrefix, 0, ConnectionConfig.urlPrefix.length());
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // Returning null for a foreign URL lets DriverManager go on to other registered drivers, as
      // the JDBC contract asks.
      return null;
    }
    return MysqlConnection.open(withDefaults(parseUrl(url, info)));
  }

  /**
   * The connection's properties: those given, and the default of each property of
   * ConnectionConfig.getConnectionProperties() that is not given (e.g. QueryPassthrough=true).
   * Defaults that name a local folder (%APPDATA%) are left for the parts that read them.
   */
  static Properties withDefaults(Properties given) {
    Properties props = new Properties();
    PropertyDefinitions defs = ConnectionConfig.getConnectionProperties();
    for (int i = 0; i < defs.size(); i++) {
      SettingInfo setting = defs.get(i);
      String value = setting.getDefaultValue();
      // Empty defaults, and those holding a % placeholder, are not copied, so they reach the
      // connection as unset.
      if (value != null && value.length() > 0 && value.indexOf('%') < 0) {
        props.setProperty(setting.getName(), value);
      }
    }
    // A given key replaces a default spelled in any case, so QUERYPASSTHROUGH=false leaves no
    // QueryPassthrough=true beside it.
    for (String key : given.stringPropertyNames()) {
      for (String name : props.stringPropertyNames()) {
        if (name.equalsIgnoreCase(key)) props.remove(name);
      }
      props.setProperty(key, given.getProperty(key));
    }
    return props;
  }

  /**
   * The URL's Name=Value; pairs over the given properties; the URL wins. A value may be quoted
   * with ' or " to hold a semicolon.
   */
  static Properties parseUrl(String url, Properties info) throws SQLException {
    Properties props = new Properties();
    if (info != null) {
      props.putAll(info);
    }
    String rest = url.substring(ConnectionConfig.urlPrefix.length());
    int i = 0;
    while (i < rest.length()) {
      int eq = rest.indexOf('=', i);
      int semi = rest.indexOf(';', i);
      // A segment with no = before its ; must be blank: a=1;;b=2 skips the empty segment, while
      // a=1;junk;b=2 throws.
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        if (rest.substring(i, semi < 0 ? rest.length() : semi).trim().length() > 0) {
          throw new SqlException("Driver", "Invalid connection string near '" + rest.substring(i) + "': expected Name=Value.");
        }
        i = semi < 0 ? rest.length() : semi + 1;
        continue;
      }
      String name = rest.substring(i, eq).trim();
      int start = eq + 1;
      while (start < rest.length() && rest.charAt(start) == ' ') {
        start++;
      }
      String value;
      char quote = start < rest.length() ? rest.charAt(start) : 0;
      if (quote == '\'' || quote == '"') {
        int close = rest.indexOf(quote, start + 1);
        if (close < 0) {
          throw new SqlException("Driver", "Unterminated quoted value for connection property " + name + ".");
        }
        value = rest.substring(start + 1, close);
        // The pair ends at the first ; after the closing quote, so in a='x;y';b=2 the value is x;y
        // and parsing resumes at b.
        semi = rest.indexOf(';', close);
      } else {
        value = rest.substring(start, semi < 0 ? rest.length() : semi).trim();
      }
      // Names match without case, so a URL pair replaces an info entry in any spelling, and a
      // later pair in the URL replaces an earlier one.
      for (String key : props.stringPropertyNames()) {
        if (key.equalsIgnoreCase(name)) props.remove(key);
      }
      props.setProperty(name, value);
      i = semi < 0 ? rest.length() : semi + 1;
    }
    return props;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    // Parsed as in connect but without withDefaults: each defined property reports the given
    // value, matched without case, or else its declared default.
    Properties given = acceptsURL(url) ? parseUrl(url, info) : (info == null ? new Properties() : info);
    PropertyDefinitions defs = ConnectionConfig.getConnectionProperties();
    DriverPropertyInfo[] result = new DriverPropertyInfo[defs.size()];
    for (int i = 0; i < result.length; i++) {
      SettingInfo setting = defs.get(i);
      String value = null;
      for (String key : given.stringPropertyNames()) {
        if (key.equalsIgnoreCase(setting.getName())) {
          value = given.getProperty(key);
        }
      }
      DriverPropertyInfo p = new DriverPropertyInfo(setting.getName(), value != null ? value : setting.getDefaultValue());
      p.description = setting.getDescription();
      p.choices = setting.getAllowedValues();
      p.required = setting.isRequired();
      result[i] = p;
    }
    return result;
  }

  private static int versionPart(int index) {
    // The Version string is split on dots, so a version such as 3.1 gives major 3 and minor 1.
    return Integer.parseInt(ConnectionConfig.getProviderInfo("Version").split("\\.")[index]);
  }

  @Override
  public int getMajorVersion() {
    return versionPart(0);
  }

  @Override
  public int getMinorVersion() {
    return versionPart(1);
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("The driver logs through its Logfile property, not java.util.logging.");
  }
}
