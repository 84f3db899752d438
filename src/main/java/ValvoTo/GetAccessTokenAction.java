package ValvoTo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MySQLGetAzureADOAuthAccessToken procedure: asks Azure AD's token endpoint for an access
 * token that logs in to the server. With a Verifier it redeems the sign-in code; with
 * GrantType REFRESH it redeems OAuthRefreshToken; with AuthScheme AzurePassword it signs in with
 * User and Password; otherwise it uses the client credentials. Out: OAuthAccessToken, OAuthRefreshToken, ExpiresIn.
 */
public class GetAccessTokenAction {
    public ItemList execute(ConnectionProperties4 props, ItemList params) throws Exception {
        String clientId = props.getProperty("OAuthClientId");
        if (OsUtils.isEmpty(clientId)) throw new SqlException("OAuth", "OAuthClientId is required.");
        String tenant = OsUtils.defaultIfEmpty(props.getProperty("AzureTenant"), "common");
        String verifier = GetAuthorizationUrlAction.param(params, "Verifier", props.getProperty("OAuthVerifier"));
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
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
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

    /** A string or number member of a flat JSON object, unescaped; null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([0-9]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }
}
