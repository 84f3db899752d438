package ValvoTo;

/**
 * One configuration setting as given to config: "Name=Value" sets a value, a bare "Name" asks for
 * the current one (flag only).
 */
class ConfigSetting {
    private final String name;
    private final String value;

    ConfigSetting(String setting) {
        int eq = setting.indexOf('=');
        name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        value = eq < 0 ? null : setting.substring(eq + 1);
    }

    public String getName() {
        return name;
    }

    public boolean nameEquals(String n) {
        return name.equalsIgnoreCase(n);
    }

    public boolean isFlagOnly() {
        return value == null;
    }

    /** The value with surrounding blanks removed. */
    public String getValue() {
        return value == null ? "" : value.trim();
    }

    /** The value exactly as given. */
    public String getRawValue() {
        return value == null ? "" : value;
    }
}
