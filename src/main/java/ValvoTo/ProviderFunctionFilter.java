package ValvoTo;

/**
 * Tells which scalar functions the MySQL server evaluates: those of the provider's
 * StringFunctions, NumericFunctions and TimeDateFunctions lists (names ignoring case).
 */
public class ProviderFunctionFilter {
    public boolean accepts(String functionName) {
        if (functionName == null) return false;
        for (ConfigKey key : new ConfigKey[]{ConfigKey.StringFunctions, ConfigKey.NumericFunctions, ConfigKey.TimeDateFunctions}) {
            for (String name : MysqlProvider.capabilities.getString(key, "").split(",")) {
                if (name.trim().equalsIgnoreCase(functionName)) return true;
            }
        }
        return false;
    }
}
