package ValvoTo;

/** The provider's capabilities as the statement and cache code reads them. */
public final class Settings {
    public static final Settings capabilities = new Settings(MysqlProvider.capabilities);

    private final PropertyBag values;

    Settings(PropertyBag values) {
        this.values = values;
    }

    public Object get(ConfigKey key) {
        return values.getObject(key);
    }

    public String getString(ConfigKey key, String def) {
        return values.getString(key, def);
    }

    /** A flag; def when it is not set. */
    public boolean isEnabled(ConfigKey key, boolean def) {
        return values.getBoolean(key, def);
    }

    /** True when the flag is set on. */
    public boolean isSet(ConfigKey key) {
        return values.getBoolean(key, false);
    }

    public boolean getBoolean(ConfigKey key, boolean def) {
        return isEnabled(key, def);
    }

    /** A list setting (e.g. tables to skip); null when it is not set. */
    public String[] getList(ConfigKey key) {
        return values.getStringArray(key, null);
    }
}
