package ValvoTo;

/**
 * Settings of a data provider: the connection properties it requires, whether it is on, and typed
 * values by key. A value not set here is read from the provider's capabilities; instance holds the
 * driver's own.
 */
public class DriverSettings extends PropertyBag {
    public static final DriverSettings instance = new DriverSettings();

    /** Names of the connection properties that must be given to connect. */
    public String[] requiredProperties = new String[0];
    public boolean enabled;

    @Override
    public String getString(ConfigKey key, String def) {
        return super.getString(key, MysqlProvider.capabilities.getString(key, def));
    }
}
