/*
 * Stand-in for the Azure AD sign-in (token) service, for tests on a machine without it. It is not
 * the real service: it signs nothing and checks only that the requests have the fields the OAuth 2
 * grants need. Start it with `java stubs/azure-token/TokenStub.java [port]` (default 8765) and point
 * the driver at it with the AzureLoginUrl setting (system property or environment variable), e.g.
 * -DAzureLoginUrl=http://127.0.0.1:8765/ .
 *
 * It answers POST {tenant}/oauth2/token and {tenant}/oauth2/v2.0/token for the grants password,
 * client_credentials, authorization_code and refresh_token; GET .../oauth2/token with a Metadata
 * header (the managed identity endpoint); and GET GetUserRealm.srf (a managed realm). The access
 * token is an unsigned JWT whose claims name the user or client, the resource or scope and the
 * tenant. A request missing a field gets HTTP 400 with an OAuth error document.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TokenStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TokenStub::handle);
        server.start();
        System.out.println("Token stand-in listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.endsWith("/GetUserRealm.srf")) {
            send(ex, 200, "{\"NameSpaceType\":\"Managed\",\"Login\":\"" + form.getOrDefault("login", "") + "\"}");
            return;
        }
        if (!path.endsWith("/oauth2/token") && !path.endsWith("/oauth2/v2.0/token")) {
            send(ex, 404, error("invalid_request", "No such endpoint: " + path));
            return;
        }
        String tenant = path.startsWith("/metadata") ? "msi" : path.substring(1, Math.max(1, path.indexOf("/oauth2")));
        String subject;
        if ("GET".equals(ex.getRequestMethod())) {
            if (!"true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Metadata"))) {
                send(ex, 400, error("invalid_request", "Required metadata header not specified"));
                return;
            }
            subject = form.getOrDefault("client_id", "managed-identity");
        } else {
            String grant = form.getOrDefault("grant_type", "");
            String missing = switch (grant) {
                case "password" -> need(form, "client_id", "username", "password");
                case "client_credentials" -> need(form, "client_id", "client_secret");
                case "authorization_code" -> need(form, "client_id", "code");
                case "refresh_token" -> need(form, "client_id", "refresh_token");
                default -> "grant_type";
            };
            if (missing != null) {
                send(ex, 400, error(missing.equals("grant_type") ? "unsupported_grant_type" : "invalid_request",
                        "The request body must contain the parameter '" + missing + "'."));
                return;
            }
            subject = form.getOrDefault("username", form.get("client_id"));
        }
        String audience = form.getOrDefault("resource", form.getOrDefault("scope", ""));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"aud\":\"" + audience + "\",\"tid\":\"" + tenant + "\",\"upn\":\"" + subject
                + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        send(ex, 200, "{\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"expires_on\":\"" + (now + 3600)
                + "\",\"resource\":\"" + audience + "\",\"access_token\":\"" + token
                + "\",\"refresh_token\":\"" + UUID.randomUUID() + "\"}");
    }

    static String need(Map<String, String> form, String... names) {
        for (String n : names) if (form.getOrDefault(n, "").isEmpty()) return n;
        return null;
    }

    static String error(String code, String text) {
        return "{\"error\":\"" + code + "\",\"error_description\":\"" + text.replace("\"", "'") + "\"}";
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
