/*
 * Reads connection settings from a ConnectionContext2 on first use and caches each parsed value in
 * a boxed field, where null means not yet read, so later changes to the properties are not seen by
 * cached settings. Bad values fall back to defaults instead of failing, except for the two culture
 * settings, which may throw SqlException from Converter.
 */
package ValvoTo;

import java.util.Locale;

public class ConnectionSettings2 {
    private ConnectionContext2 properties;
    private Integer verbosity;
    private Boolean queryPassthrough;
    private Boolean disableTelemetry;
    private Boolean realDb;
    private Boolean offline;
    private Boolean upperCaseIdentifiers;
    private String locationCache;
    private Locale clientLocale;
    private Locale culture;

    public ConnectionSettings2(ConnectionContext2 properties) {
        this.properties = properties;
    }

    /**
     * Falls back to 1, the default passed to toInt and also the value used when parsing throws.
     */
    public int getVerbosity() {
        if (verbosity == null) {
            String str = properties.getProperty("Verbosity");
            try {
                verbosity = OsUtils.toInt(str, 1);
            } catch (SqlException ex) {
                verbosity = 1;
            }
        }
        return verbosity;
    }

    public boolean isQueryPassthrough() {
        if (queryPassthrough == null) {
            /*
             * By Default QueryPassthrough is Disabled.
             */
            String val = properties.getProperty(properties.getOption(ConnectionOption.QueryPassthroughAlternativeName,
                                                              "QueryPassthrough"));
            try {
                queryPassthrough = OsUtils.toBoolean(val, false);
            } catch (SqlException ex) {
                queryPassthrough = false;
            }
        }
        return queryPassthrough;
    }

    public boolean isDisableTelemetry() {
        if (disableTelemetry == null) {
            String val = properties.getProperty("DisableTelemetry");
            // An empty connection property falls back to the process-wide setting of the same
            // name, and then to false.
            if (OsUtils.isNullOrEmpty(val)) {
                val = OsUtils.getSetting("DisableTelemetry", "false");
            }
            try {
                disableTelemetry = OsUtils.toBoolean(val, false);
            } catch (SqlException ex) {
                disableTelemetry = false;
            }
        }

        return disableTelemetry;
    }

    public boolean isRealDb() {
        if (realDb == null) {
            // Comes from provider information, not from the connection properties.
            realDb = OsUtils.textEquals(ConnectionConfig.getProviderInfo("RealDB"),
                                                              "TRUE");
        }
        return realDb;
    }

    public boolean isOffline() {
        if (offline == null) {
            offline = properties.getBoolean("offline", false);
        }
        return offline;
    }

    public boolean isUpperCaseIdentifiers() {
        if (upperCaseIdentifiers == null) {
            upperCaseIdentifiers = properties.getBoolean("UpperCaseIdentifiers",
                                                                 false);
        }
        return upperCaseIdentifiers;
    }

    /**
     * Not cached: an explicit UserDefinedViews path wins, then UserDefinedViews.json inside the
     * location, then null when no location is set.
     */
    public String getUserDefinedViewsPath() {
        String views = properties.getProperty("UserDefinedViews");
        if (OsUtils.isNullOrEmpty(views)) {
            String dbpath = getLocation();
            if (OsUtils.isNullOrEmpty(dbpath)) {
                views = null;
            } else {
                views = OsUtils.combinePath(dbpath, "UserDefinedViews.json");
            }
        }
        return views;
    }

    /**
     * Returns an empty string when no location is set or the location cannot be resolved. A remote
     * location is returned untouched, and a file URI is turned into a path before resolving.
     */
    public String getLocation() {
        String dbUri = properties.getProperty("Location");
        if (OsUtils.isNullOrEmpty(dbUri)) {
            return "";
        } else if (OsUtils.isRemoteLocation(dbUri))
            return dbUri;
        else if (OsUtils.textEquals("file", OsUtils.getScheme(dbUri))) {
            dbUri = OsUtils.fileUriToPath(dbUri);
        }

        String path = OsUtils.resolvePath(dbUri);
        return (path == null) ? "" : path;
    }

    public Locale getClientCulture() throws SqlException {
        if (clientLocale == null) {
            String cc = properties.getProperty("ClientCulture");
            // An empty ClientCulture is treated as Current.
            if (OsUtils.isNullOrEmpty(cc)) {
                String culture1 = "Invariant";
                cc = "Current";
            }
            clientLocale = Converter.toClientLocale(cc);
        }
        return clientLocale;
    }

    public Locale getCulture() throws SqlException {
        if (culture == null) {
            String culture1 = properties.getProperty("culture");
            // Falls back to the CultureName option when the culture property is empty; if
            // Converter returns null, the next call reads the properties again.
            if (OsUtils.isNullOrEmpty(culture1)) {
                culture1 = properties.getOption(ConnectionOption.CultureName,
                                           (String)null);
            }
            culture = Converter.toLocale(culture1);
        }
        return culture;
    }
}
