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

    /** MERGE matches rows on the columns of the chosen index rather than on the key columns. */
    public boolean mergeOnIndex;
    /** The cache keeps the write mode asked for even when the table has no primary key. */
    public boolean preserveWriteMode;

    /** Where the bulk writers of this provider log (ReplicatedAccess.setContext); null for no log. */
    public ExecutionContext executionContext;

    public ExecutionContext getExecutionContext() { return executionContext; }

    /** The setting of the ConfigKey with this name (ignoring case); null when no key has the name. */
    public String getString(String name) {
        for (ConfigKey k : ConfigKey.values()) if (k.name().equalsIgnoreCase(name)) return getString(k);
        return null;
    }
}
