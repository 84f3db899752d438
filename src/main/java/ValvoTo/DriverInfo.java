package ValvoTo;

/**
 * What a destination's JDBC driver is and asks for: its class, URL prefixes and the connection
 * properties it needs, and whether those are checked before connecting.
 */
public class DriverInfo {
    public String driverClass;
    public String[] urlPrefixes;
    /** The properties the connection needs (names in lower case). */
    public String[] propertyNames = new String[0];
    public boolean validateProperties;

    public DriverInfo(String driverClass, String[] urlPrefixes) {
        this.driverClass = driverClass;
        this.urlPrefixes = urlPrefixes;
    }

    /** Fails naming the first required property that is unset, when validation is on. */
    public void validate(java.util.Map<String, String> props) throws SqlException {
        if (!validateProperties) return;
        for (String n : propertyNames) {
            if (DriverUtils.isNullOrEmpty(props.get(n))) throw new SqlException("DriverInfo", "The connection property " + n + " is required.");
        }
    }
}
