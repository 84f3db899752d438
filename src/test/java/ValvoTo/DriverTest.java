/*
 * Tests a JDBC driver through the standard DriverManager lookup. The driver is found by its
 * connection string and then lists its connection properties. It fills in values parsed from the
 * semicolon-separated URL and marks which properties are required. A second test checks that an
 * unterminated quoted value makes property parsing throw an SQLException whose message names the
 * property.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class DriverTest {
  /**
   * Key=value pairs follow the jdbc:mysql: prefix and are separated by semicolons. The single
   * quotes let Password hold a semicolon, and the test expects the value back as te;st without the
   * quotes.
   */
  static final String URL = "jdbc:mysql:Server=127.0.0.1;Port=3307;User=test;Password='te;st';";

  @Test
  void findsDriverAndListsProperties() throws SQLException {
    Driver driver = DriverManager.getDriver(URL);
    assertInstanceOf(MysqlDriver.class, driver);
    assertFalse(driver.acceptsURL("jdbc:postgresql://127.0.0.1/test"));
    assertEquals(21, driver.getMajorVersion());

    DriverPropertyInfo[] props = driver.getPropertyInfo(URL, new Properties());
    assertEquals(75, props.length);
    DriverPropertyInfo auth = byName(props, "AuthScheme");
    assertEquals("Password", auth.value);
    assertTrue(Arrays.asList(auth.choices).contains("NTLM"));
    assertFalse(auth.required);
    assertTrue(byName(props, "Server").required);
    assertEquals("127.0.0.1", byName(props, "Server").value);
    assertEquals("te;st", byName(props, "Password").value);
    // With a bare prefix and null properties, Port falls back to its default of 3306.
    assertEquals("3306", byName(driver.getPropertyInfo("jdbc:mysql:", null), "Port").value);
  }

  @Test
  void rejectsMalformedUrl() {
    SQLException e = assertThrows(SQLException.class,
        () -> DriverManager.getDriver(URL).getPropertyInfo("jdbc:mysql:Server=x;Password='open", null));
    assertTrue(e.getMessage().contains("Password"));
  }

  private static DriverPropertyInfo byName(DriverPropertyInfo[] props, String name) {
    return Arrays.stream(props).filter(p -> p.name.equals(name)).findFirst().orElseThrow();
  }
}
