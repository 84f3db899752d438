package ValvoTo;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MySQLGetAzureADOAuthAccessToken procedure: asks Azure AD's token endpoint for an access
 * token that logs in to the server. With a Verifier it redeems the sign-in code; with
 * GrantType REFRESH it redeems OAuthRefreshToken; with AuthScheme AzurePassword it signs in with
 * User and Password; otherwise it uses the client credentials. AuthScheme AzureMSI asks the
 * managed identity endpoint instead. Out: OAuthAccessToken, OAuthRefreshToken, ExpiresIn.
 */
public class GetAccessTokenAction {
    /** The resource of Azure Database for MySQL tokens, as the managed identity endpoint names it. */
    static final String RESOURCE = "https://ossrdbms-aad.database.windows.net";

    public ItemList execute(ConnectionProperties4 props, ItemList params) throws Exception {
        String clientId = props.getProperty("OAuthClientId");
        if ("AzureMSI".equalsIgnoreCase(props.getProperty("AuthScheme"))) {
            // A GET with the Metadata header; OAuthClientId names a user-assigned identity, else
            // the machine's own identity signs in. A refresh asks again.
            String url = AzureEndpoints.managedIdentityTokenUrl() + "?api-version=2018-02-01&resource=" + GetAuthorizationUrlAction.enc(RESOURCE)
                    + (OsUtils.isEmpty(clientId) ? "" : "&client_id=" + GetAuthorizationUrlAction.enc(clientId));
            return answer(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Metadata", "true").GET().build(),
                    HttpResponse.BodyHandlers.ofString()));
        }
        if (OsUtils.isEmpty(clientId)) throw new SqlException("OAuth", "OAuthClientId is required.");
        String tenant = OsUtils.defaultIfEmpty(props.getProperty("AzureTenant"), "common");
        String verifier = "REFRESH".equalsIgnoreCase(GetAuthorizationUrlAction.param(params, "GrantType", null))
                ? null : GetAuthorizationUrlAction.param(params, "Verifier", props.getProperty("OAuthVerifier"));
        StringBuilder body = new StringBuilder("client_id=").append(GetAuthorizationUrlAction.enc(clientId))
                .append("&scope=").append(GetAuthorizationUrlAction.enc(GetAuthorizationUrlAction.SCOPE));
        String secret = props.getProperty("OAuthClientSecret");
        if (!OsUtils.isEmpty(secret)) body.append("&client_secret=").append(GetAuthorizationUrlAction.enc(secret));
        if (!OsUtils.isEmpty(verifier)) {
            body.append("&grant_type=authorization_code&code=").append(GetAuthorizationUrlAction.enc(verifier));
            String callback = GetAuthorizationUrlAction.param(params, "CallbackURL", props.getProperty("CallbackURL"));
            if (!OsUtils.isEmpty(callback)) body.append("&redirect_uri=").append(GetAuthorizationUrlAction.enc(callback));
        } else if ("REFRESH".equalsIgnoreCase(GetAuthorizationUrlAction.param(params, "GrantType", null))) {
            String refresh = GetAuthorizationUrlAction.param(params, "OAuthRefreshToken", props.getProperty("OAuthRefreshToken"));
            if (OsUtils.isEmpty(refresh)) throw new SqlException("OAuth", "OAuthRefreshToken is required.");
            body.append("&grant_type=refresh_token&refresh_token=").append(GetAuthorizationUrlAction.enc(refresh));
        } else if ("AzurePassword".equalsIgnoreCase(props.getProperty("AuthScheme"))) {
            body.append("&grant_type=password&username=").append(GetAuthorizationUrlAction.enc(OsUtils.defaultIfEmpty(props.getProperty("User"), "")))
                    .append("&password=").append(GetAuthorizationUrlAction.enc(OsUtils.defaultIfEmpty(props.getProperty("Password"), "")));
        } else {
            body.append("&grant_type=client_credentials");
        }
        String url = AzureEndpoints.tokenUrl(AzureEndpoints.normalizeCloud(props.getProperty(AzureEndpoints.AZURE_ENVIRONMENT_PROPERTY)), tenant, 2);
        return answer(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()));
    }

    /** The token service's reply as the procedure's outputs; an error reply fails with its description. */
    private static ItemList answer(HttpResponse<String> response) throws Exception {
        String token = field(response.body(), "access_token");
        if (response.statusCode() != 200 || token == null) {
            String error = field(response.body(), "error_description");
            throw new SqlException("OAuth", "The access token request failed (HTTP " + response.statusCode() + "): "
                    + (error != null ? error : response.body()));
        }
        ItemList out = new ItemList();
        out.add(new ParamInfo("OAuthAccessToken", token));
        out.add(new ParamInfo("OAuthRefreshToken", field(response.body(), "refresh_token")));
        out.add(new ParamInfo("ExpiresIn", field(response.body(), "expires_in")));
        return out;
    }

    /**
     * InitiateOAuth on connect, for the Azure schemes. GETANDREFRESH takes the token kept in
     * OAuthSettingsLocation while it lasts, refreshes it once it has expired, and gets one when
     * none is kept; REFRESH refreshes the kept token (or OAuthRefreshToken). The new token is kept
     * there and set as OAuthAccessToken. OFF leaves OAuthAccessToken as given.
     */
    static void initiate(Config config) throws Exception {
        String mode = config.getProperty("InitiateOAuth"), scheme = config.getProperty("AuthScheme");
        boolean refresh = "REFRESH".equalsIgnoreCase(mode);
        if (!refresh && !"GETANDREFRESH".equalsIgnoreCase(mode) || !"AzureAD".equalsIgnoreCase(scheme)
                && !"AzurePassword".equalsIgnoreCase(scheme) && !"AzureMSI".equalsIgnoreCase(scheme)) return;
        String location = config.getProperty("OAuthSettingsLocation");
        if (OsUtils.isEmpty(location)) {
            location = ConnectionConfig.getConnectionProperties().find("OAuthSettingsLocation").getDefaultValue()
                    .replace("%APPDATA%", OsUtils.getSetting("APPDATA", System.getProperty("user.home"))).replace('\\', File.separatorChar);
        }
        Path file = Paths.get(location);
        Properties kept = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                kept.load(in);
            }
        }
        long now = System.currentTimeMillis() / 1000;
        long expires = Long.parseLong(OsUtils.defaultIfEmpty(kept.getProperty("OAuthTokenTimestamp"), "0"))
                + Long.parseLong(OsUtils.defaultIfEmpty(kept.getProperty("OAuthExpiresIn"), "0"));
        if (refresh || OsUtils.isEmpty(kept.getProperty("OAuthAccessToken")) || now >= expires) {
            ItemList params = new ItemList();
            if (refresh || !OsUtils.isEmpty(kept.getProperty("OAuthRefreshToken"))) {
                params.add(new ParamInfo("GrantType", "REFRESH"));
                params.add(new ParamInfo("OAuthRefreshToken", kept.getProperty("OAuthRefreshToken")));
            }
            ItemList out = new GetAccessTokenAction().execute(config, params);
            for (String name : new String[] {"OAuthAccessToken", "OAuthRefreshToken", "ExpiresIn"}) {
                ParamInfo value = ReplicationLogger.findByName(out, name);
                if (value != null && value.getStringValue() != null) kept.setProperty(name.equals("ExpiresIn") ? "OAuthExpiresIn" : name, value.getStringValue());
            }
            kept.setProperty("OAuthTokenTimestamp", String.valueOf(now));
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                kept.store(w, "OAuth settings");
            }
        }
        config.setProperty("OAuthAccessToken", kept.getProperty("OAuthAccessToken"));
    }

    /** A string or number member of a flat JSON object, unescaped; null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([0-9]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }
}
