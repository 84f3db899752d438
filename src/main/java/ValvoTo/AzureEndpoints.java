package ValvoTo;

/**
 * Cloud endpoint URIs for Azure AD authentication.
 */
public class AzureEndpoints {

    /** Connection property for Azure environment selection */
    public static final String AZURE_ENVIRONMENT_PROPERTY = "AzureEnvironment";

    /** Setting that overrides the login base URL of every cloud. */
    public static final String LOGIN_URL_SETTING = "AzureLoginUrl";

    /** Setting that overrides the base URL of the managed identity endpoint (AuthScheme AzureMSI). */
    public static final String MSI_URL_SETTING = "AzureMSIUrl";

    // The instance metadata service of an Azure machine, which gives managed identity tokens
    private static final String MSI_URL            = "http://169.254.169.254/";

    // Login authority base URLs
    private static final String CHINA_LOGIN_URL        = "https://login.chinacloudapi.cn/";
    private static final String USGOV_LOGIN_URL        = "https://login.microsoftonline.us/";
    private static final String GLOBAL_LOGIN_URL       = "https://login.microsoftonline.com/";
    private static final String GERMANY_LOGIN_URL      = "https://login.microsoftonline.de/";

    // Microsoft Graph base URLs
    private static final String CHINA_GRAPH_URL        = "https://microsoftgraph.chinacloudapi.cn/";
    private static final String GLOBAL_GRAPH_URL       = "https://graph.microsoft.com/";
    private static final String USGOV_GRAPH_URL        = "https://graph.microsoft.us/";
    private static final String GERMANY_GRAPH_URL      = "https://graph.microsoft.de/";
    private static final String DOD_GRAPH_URL          = "https://dod-graph.microsoft.us/";

    // Cloud environment keys
    public static final String CLOUD_GLOBAL            = "GLOBAL";
    public static final String CLOUD_CHINA             = "CHINA";
    public static final String CLOUD_USGOVT            = "USGOVT";
    public static final String CLOUD_USGOVTDOD         = "USGOVTDOD";
    public static final String CLOUD_GERMANY           = "GERMANY";

    /**
     * The login base URL for the given cloud; the global one by default.
     */
    private static String loginBaseUrl(String cloud) {
        // The AzureLoginUrl setting (system property or environment variable) sends every cloud's
        // sign-in to another host, such as a local stand-in of the token service.
        String login = OsUtils.getSetting(LOGIN_URL_SETTING, "");
        if (login.length() > 0) {
            return login.endsWith("/") ? login : login + "/";
        }
        String authority = GLOBAL_LOGIN_URL;
        if (cloud.equals(CLOUD_CHINA)) {
            authority = CHINA_LOGIN_URL;
        } else if (cloud.equals(CLOUD_GERMANY)) {
            authority = GERMANY_LOGIN_URL;
        } else if (cloud.equals(CLOUD_USGOVT)) {
            authority = USGOV_LOGIN_URL;
        } else if (cloud.equals(CLOUD_USGOVTDOD)) {
            authority = USGOV_LOGIN_URL;
        }
        return authority;
    }

    /** Upper-cases the azureEnvironment string, GLOBAL when it is not given. */
    public static String normalizeCloud(String azureEnvironment) {
        // Null or empty gives GLOBAL. For example, "china" becomes "CHINA".
        return OsUtils.defaultIfEmpty(azureEnvironment, CLOUD_GLOBAL).toUpperCase();
    }

    /** OAuth2 authorize URL. */
    public static String authorizeUrl(String azureEnvironment, String authority, int version) {
        // For example, authority "common" with version 2 gives loginURL +
        // "common/oauth2/v2.0/authorize".
        return authorityBaseUrl(azureEnvironment, authority, version) + "authorize";
    }

    /**
     * OAuth2 token URL: loginURL/{authority}/oauth2/token, or
     * loginURL/{authority}/oauth2/v2.0/token for version 2.
     */
    public static String tokenUrl(String azureEnvironment, String authority, int version) {
        return authorityBaseUrl(azureEnvironment, authority, version) + "token";
    }

    /**
     * loginURL, then "{authority}/" if given, then "oauth2/", then "v2.0/" for version 2.
     */
    private static String authorityBaseUrl(String azureEnvironment, String authority, int version) {
        String baseUrl = loginBaseUrl(azureEnvironment);
        // Without an authority, the path goes straight to "oauth2/".
        if (!OsUtils.isNullOrEmpty(authority)) {
            baseUrl += authority + "/";
        }
        String authorityUrl = baseUrl + "oauth2/";

        // Every version other than 2 gets the version 1 path.
        if (version == 2) {
            authorityUrl += "v2.0/";
        }

        return authorityUrl;
    }

    public static String adminConsentUrl(String azureEnvironment, String tenantId, int version) {
        // Unlike the token paths, there is no "oauth2/" segment:
        // loginURL/{tenant}/v2.0/adminconsent.
        String baseUrl = loginBaseUrl(azureEnvironment);
        if (!OsUtils.isNullOrEmpty(tenantId)) {
            baseUrl += tenantId + "/";
        }
        if (version == 2) {
            baseUrl += "v2.0/";
        }
        return baseUrl + "adminconsent";
    }

    /**
     * Admin consent URL for version 1.
     */
    public static String adminConsentUrlV1(String azureEnvironment, String resourceId) {
        // resourceId becomes the path segment that follows the login URL.
        return adminConsentUrl(azureEnvironment, resourceId, 1);
    }

    /**
     * Microsoft Graph base URL for the given cloud.
     */
    public static String graphUrl(String azureEnvironment) {
        // USGOVTDOD has its own Graph host, even though its login host is shared with USGOVT.
        String graph = GLOBAL_GRAPH_URL;
        if (azureEnvironment.equals(CLOUD_CHINA)) {
            graph = CHINA_GRAPH_URL;
        } else if (azureEnvironment.equals(CLOUD_GERMANY)) {
            graph = GERMANY_GRAPH_URL;
        } else if (azureEnvironment.equals(CLOUD_USGOVT)) {
            graph = USGOV_GRAPH_URL;
        } else if (azureEnvironment.equals(CLOUD_USGOVTDOD)) {
            graph = DOD_GRAPH_URL;
        }
        return graph;
    }

    /** Managed identity token endpoint: the AzureMSIUrl setting, or the machine's metadata service. */
    public static String managedIdentityTokenUrl() {
        String msi = OsUtils.getSetting(MSI_URL_SETTING, MSI_URL);
        return (msi.endsWith("/") ? msi : msi + "/") + "metadata/identity/oauth2/token";
    }

    /** GetUserRealm endpoint. */
    public static String getUserRealmUrl(String azureEnvironment) {
        // This URL has no tenant segment.
        return loginBaseUrl(azureEnvironment) + "GetUserRealm.srf";
    }

    /** RST2 endpoint. */
    public static String rst2Url(String azureEnvironment) {
        return loginBaseUrl(azureEnvironment) + "RST2.srf";
    }

    /** Derives the cloud from the top-level domain of a host; GLOBAL otherwise. */
    public static String cloudForHost(String authorityHost) {
        // Only the suffix is checked, with exact case. ".us" always gives USGOVT, never USGOVTDOD.
        if (authorityHost == null) return CLOUD_GLOBAL;
        if (authorityHost.endsWith(".us")) return CLOUD_USGOVT;
        if (authorityHost.endsWith(".de")) return CLOUD_GERMANY;
        if (authorityHost.endsWith(".cn")) return CLOUD_CHINA;
        return CLOUD_GLOBAL;
    }
}
