/*
 * Builds the Azure AD OAuth authorization request URL from connection properties and procedure
 * parameters, and returns it as the single output parameter URL. OAuthClientId is required and the
 * tenant falls back to "common". CallbackURL and State come from the parameters, and CallbackURL
 * falls back to its connection property. Each query value is URL-encoded.
 */
package ValvoTo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The MySQLGetAzureADOAuthAuthorizationURL procedure: the Azure AD sign-in page URL that returns
 * a verifier code to CallbackURL. In: CallbackURL, State (optional). Out: URL.
 */
public class GetAuthorizationUrlAction {
    /** The scope of Azure Database for MySQL tokens. */
    static final String SCOPE = "https://ossrdbms-aad.database.windows.net/.default offline_access";

    public ItemList execute(ConnectionProperties4 props, ItemList params) throws Exception {
        String clientId = props.getProperty("OAuthClientId");
        // Fails before any URL is built, so a blank client id never reaches the sign-in page.
        if (OsUtils.isEmpty(clientId)) throw new SqlException("OAuth", "OAuthClientId is required.");
        String tenant = OsUtils.defaultIfEmpty(props.getProperty("AzureTenant"), "common");
        String callback = param(params, "CallbackURL", props.getProperty("CallbackURL"));
        StringBuilder url = new StringBuilder(AzureEndpoints.authorizeUrl(
                AzureEndpoints.normalizeCloud(props.getProperty(AzureEndpoints.AZURE_ENVIRONMENT_PROPERTY)), tenant, 2));
        url.append("?client_id=").append(enc(clientId)).append("&response_type=code&scope=").append(enc(SCOPE));
        // With no callback, redirect_uri is left out of the query altogether.
        if (!OsUtils.isEmpty(callback)) url.append("&redirect_uri=").append(enc(callback));
        String state = param(params, "State", null);
        if (!OsUtils.isEmpty(state)) url.append("&state=").append(enc(state));
        ItemList out = new ItemList();
        out.add(new ParamInfo("URL", url.toString()));
        return out;
    }

    static String param(ItemList params, String name, String def) {
        ParamInfo p = ReplicationLogger.findByName(params, name);
        // Falls back to def only when the parameter is absent or its value is null; an empty
        // string is returned as it is, and callers test it with isEmpty.
        return p == null || p.getStringValue() == null ? def : p.getStringValue();
    }

    static String enc(String s) {
        // Uses form encoding: the space in SCOPE becomes "+", and ':' and '/' become %3A and %2F.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
