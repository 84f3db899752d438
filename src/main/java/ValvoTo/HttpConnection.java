/*
 * Sends HTTP/1.1 requests over plain sockets and keeps the status, headers and body in fields that
 * callers read afterwards. request loops over redirects and calls exchange for each hop. exchange
 * opens a socket, either straight to a forwarding proxy or through connectSocket's direct, CONNECT
 * or SOCKS paths. It writes the request, parses the reply with readResponse and resends up to four
 * times while answer can meet a 401 or 407 challenge. statusCode, responseHeaders, responseBytes
 * and the options entries statusText and digestTried are overwritten by every response, so calls
 * on one instance must not overlap. forConnection builds a proxy-only instance from connection
 * properties.
 */
package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A small HTTP/1.1 client. Requests may go through a proxy: an HTTP proxy (type 0, used as the
 * auth mode says: 0 auto, 1 always TLS to the proxy, 2 never, 3 tunnel), a CONNECT tunnel (1),
 * SOCKS4 (2) or SOCKS5 (3). Auth schemes, for the server and for the proxy: 0 BASIC, 1 DIGEST,
 * 2 NONE, 3 NEGOTIATE, 4 NTLM, 5 PROPRIETARY (the auth header as given). connectSocket opens a
 * plain TCP connection through the same proxy settings, for the driver's own protocol.
 */
class HttpConnection {
    /**
     * Only a DataWriter is used; readResponse ignores any other object, null included.
     */
    private final Object callback;
    private boolean ssl;
    private String user, password, domain = "";
    /**
     * A port of -1 means none is configured: request then falls back to the URI's port, then to
     * 443 or 80.
     */
    private int port = -1, authScheme = 0, authMode = 0, proxyAuthScheme = 0;
    private boolean proxyEnabled;
    private String proxyServer, proxyUser, proxyPassword, proxyDomain = "";
    private int proxyPort = 80, proxyType = 0;
    /**
     * In seconds; zero or a negative value gives open a timeout of 0, which means no connect or
     * read limit.
     */
    private long timeout = -1;
    private String method = "GET", contentType, authHeader = "", otherHeaders = "", certificate;
    /**
     * Volatile so that abort, called on another thread, sees the socket that exchange or tunnel
     * setup is using; it is null between requests.
     */
    private volatile Socket current;
    private Object privateKey;
    /**
     * A followMode of 0 turns redirect following off; any other value follows up to maxRedirects
     * hops.
     */
    private int maxRedirects = 20, followMode = 0;
    private byte[] requestBody = new byte[0];
    private byte[] responseBytes = new byte[0];
    private String errorBody = "";
    private int statusCode;
    /**
     * Case-insensitive keys; it holds settings such as useragent as well as the statusText and
     * digestTried entries written during a request.
     */
    private final Map<String, String> options = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * One value per header name, compared without case; a repeated header keeps its last value,
     * except authenticate headers (see readResponse).
     */
    private final Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /** The callback (a DataWriter) hears each status line through putNamedEntry. */
    public HttpConnection(Object callback) {
        this.callback = callback;
    }

    public void setSsl(boolean v) { ssl = v; }
    public void setUser(String v) { user = v; }
    public void setPassword(String v) { password = v; }
    public void setDomain(String v) { domain = v == null ? "" : v; }
    public void setPort(int v) { port = v; }
    public void setAuthScheme(int v) { authScheme = v; }
    public void setAuthMode(int v) { authMode = v; }
    public void setProxyEnabled(boolean v) { proxyEnabled = v; }
    /**
     * A non-empty server also turns the proxy on, and a null or empty one turns it off.
     */
    public void setProxyServer(String v) { proxyServer = v; proxyEnabled = !OsUtils.isNullOrEmpty(v); }
    public void setProxyUser(String v) { proxyUser = v; }
    public void setProxyPassword(String v) { proxyPassword = v; }
    public void setProxyDomain(String v) { proxyDomain = v == null ? "" : v; }
    public void setProxyPort(int v) { proxyPort = v; }
    public void setProxyType(int v) { proxyType = v; }
    public void setProxyAuthScheme(int v) { proxyAuthScheme = v; }
    public void setTimeout(long seconds) { timeout = seconds; }
    /**
     * Upper-casing keeps the later comparisons with "GET" and "HEAD" exact.
     */
    public void setMethod(String v) { method = v == null ? "GET" : v.toUpperCase(); }
    public void setAuthHeader(String v) { authHeader = v == null ? "" : v; }
    public void setMaxRedirects(int v) { maxRedirects = v; }
    public void setFollowMode(int v) { followMode = v; }
    public void setContentType(String v) { contentType = v; }
    /** Further request header lines ("Name: value", CRLF-separated). */
    public void setOtherHeaders(String v) { otherHeaders = v == null ? "" : v.trim(); }
    /** "*" accepts any server certificate; otherwise the JDK's trust store decides. */
    public void setCertificate(String v) { certificate = v; }
    public void setPrivateKey(Object v) { privateKey = v; }
    public void setRequestBody(byte[] body) { requestBody = body == null ? new byte[0] : body; }
    public byte[] getResponseBytes() { return responseBytes; }
    public String getErrorBody() { return errorBody; }
    public int getStatusCode() { return statusCode; }
    public String getResponseHeader(String name) { return responseHeaders.get(name); }
    public Map<String, String> getResponseHeaders() { return responseHeaders; }

    /** Closes the connection of a running request, which then fails. */
    public void abort() throws IOException {
        // The volatile field is read once, so a concurrent reset to null between the check and
        // close cannot raise a NullPointerException.
        Socket s = current;
        if (s != null) s.close();
    }

    /** "name=value" sets an option and returns ""; "name" returns its value ("" when unset). */
    public String option(String setting) {
        // Only the key is trimmed. For example, option("useragent=Foo/1") stores "Foo/1" under
        // "useragent", and option("digestTried=") stores an empty string.
        int eq = setting.indexOf('=');
        if (eq < 0) {
            String v = options.get(setting.trim());
            return v == null ? "" : v;
        }
        options.put(setting.substring(0, eq).trim(), setting.substring(eq + 1));
        return "";
    }

    /** Sends a GET to url. */
    public void setGetQuery(String url) {
        method = "GET";
        request(url);
    }

    /** Sends the request body to url with the current method (POST unless one was set). */
    public void setPostBody(String url) {
        // A method set earlier other than GET, such as PUT, is kept.
        if ("GET".equals(method)) method = "POST";
        request(url);
    }

    /** Sends one request (following redirects) and keeps the response body. */
    public byte[] request(String url) {
        String target = url;
        String firstHost = null;
        boolean firstHttps = false;
        for (int redirects = 0; ; redirects++) {
            URI uri = URI.create(target);
            // The ssl flag forces TLS even for an http URL.
            boolean https = "https".equalsIgnoreCase(uri.getScheme()) || ssl;
            String host = uri.getHost();
            // The first hop's host and scheme are kept to decide whether later hops may carry
            // credentials.
            if (redirects == 0) {
                firstHost = host;
                firstHttps = https;
            }
            int p = uri.getPort() > 0 ? uri.getPort() : port > 0 ? port : https ? 443 : 80;
            String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            try {
                // A redirect to another host, or from HTTPS to HTTP, is sent without the credentials.
                exchange(https, host, p, path, host.equalsIgnoreCase(firstHost) && (https || !firstHttps));
            } catch (IOException e) {
                // Any IOException, including the one raised when abort closes the socket, becomes
                // an HttpClientException with code 0.
                throw new HttpClientException(0, "Could not reach " + host + ":" + p + ": " + e.getMessage());
            }
            String location = responseHeaders.get("Location");
            // With maxRedirects 20, hops 0 to 19 may redirect; a 3xx at hop 20 is not followed and
            // is thrown below. 304 and a 3xx without Location are never followed.
            if (statusCode / 100 == 3 && statusCode != 304 && location != null && followMode != 0 && redirects < maxRedirects) {
                // A relative Location is resolved against the URI of the current hop.
                target = uri.resolve(location).toString();
                // Only 303 switches to GET; other redirects keep the current method.
                if (statusCode == 303) method = "GET";
                continue;
            }
            // Every 3xx not followed and every 4xx or 5xx is thrown. The body is kept in errorBody
            // as UTF-8 text, and the message carries the reason phrase from statusText.
            if (statusCode >= 300) {
                errorBody = new String(responseBytes, StandardCharsets.UTF_8);
                throw new HttpClientException(statusCode, statusCode + " " + option("statusText"));
            }
            return responseBytes;
        }
    }

    /**
     * Sends one request on a fresh socket and answers auth challenges on it. A status below 400,
     * an unanswerable challenge or four rounds end it, and the last response stays in the fields.
     */
    private void exchange(boolean https, String host, int p, String path, boolean withCredentials) throws IOException {
        String user = withCredentials ? this.user : null, authHeader = withCredentials ? this.authHeader : "";
        // Forwarding (absolute URL sent to the proxy) applies only to proxy type 0. Auth mode 1 or
        // 2 always forwards, and mode 0 forwards only plain HTTP. Otherwise connectSocket tunnels,
        // so mode 3, or HTTPS in mode 0, goes through CONNECT.
        boolean forward = proxyEnabled && proxyType == 0 && proxyServer != null
                && (authMode == 1 || authMode == 2 || authMode == 0 && !https);
        Socket s = forward ? openProxySocket(authMode == 1) : connectSocket(host, p);
        current = s;
        try {
            // TLS to the origin is started only when not forwarding; a forwarding proxy receives
            // the https URL instead.
            if (https && !forward) s = startTls(s, host, p);
            String requestTarget = forward ? (https ? "https://" : "http://") + host + ":" + p + path : path;
            String hostHeader = host + ":" + p;
            NtlmAuthenticator ntlm = null;
            // Each request may answer a digest nonce once, even one that an earlier request answered.
            option("digestTried=");
            String authorization = "", proxyAuthorization = "";
            // BASIC credentials are sent up front, with no wait for a challenge.
            if (authScheme == 0 && !OsUtils.isNullOrEmpty(user)) authorization = basic(user, password);
            if (forward && proxyAuthScheme == 0 && !OsUtils.isNullOrEmpty(proxyUser)) proxyAuthorization = basic(proxyUser, proxyPassword);
            // Four rounds leave room for the NTLM negotiate, challenge and response exchange; each
            // round rebuilds the headers from the current answers.
            for (int round = 0; round < 4; round++) {
                StringBuilder h = new StringBuilder();
                h.append(method).append(' ').append(requestTarget).append(" HTTP/1.1\r\nHost: ").append(hostHeader).append("\r\n");
                String agent = option("useragent");
                if (!agent.isEmpty()) h.append("User-Agent: ").append(agent).append("\r\n");
                if (!authorization.isEmpty()) h.append("Authorization: ").append(authorization).append("\r\n");
                if (!proxyAuthorization.isEmpty()) h.append("Proxy-Authorization: ").append(proxyAuthorization).append("\r\n");
                // With scheme 5 any non-empty header is sent as given. With other schemes it is
                // sent only if it looks like "Name: value", with a colon after the first
                // character.
                if (authScheme == 5 && !authHeader.isEmpty() || authScheme != 5 && authHeader.indexOf(':') > 0) {
                    h.append(authHeader.trim()).append("\r\n");
                }
                if (!otherHeaders.isEmpty()) h.append(otherHeaders).append("\r\n");
                // A body or any method other than GET gets a Content-Length, so a POST with no
                // body sends "Content-Length: 0".
                if (requestBody.length > 0 || !"GET".equals(method)) {
                    if (contentType != null) h.append("Content-Type: ").append(contentType).append("\r\n");
                    h.append("Content-Length: ").append(requestBody.length).append("\r\n");
                }
                h.append("\r\n");
                OutputStream out = s.getOutputStream();
                // ISO-8859-1 writes each char as one byte; Java replaces chars outside it with
                // '?'.
                out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(requestBody);
                out.flush();
                // A HEAD response is read without a body.
                readResponse(s.getInputStream(), "HEAD".equals(method), false);
                boolean server = statusCode == 401;
                // Only a 401, or a 407 while forwarding, goes on to authentication; anything else
                // is the final response.
                if (!server && !(statusCode == 407 && forward)) return;
                String challenge = responseHeaders.get(server ? "WWW-Authenticate" : "Proxy-Authenticate");
                if (challenge == null) return;
                String answer;
                if (server) {
                    // Created once and reused across rounds, so the NTLM handshake state carries
                    // from the challenge to the response.
                    if (ntlm == null && (authScheme == 3 || authScheme == 4)) ntlm = new NtlmAuthenticator(false);
                    answer = answer(challenge, authScheme, user, password, domain, host, method, path, ntlm);
                } else {
                    if (ntlm == null && (proxyAuthScheme == 3 || proxyAuthScheme == 4)) ntlm = new NtlmAuthenticator(false);
                    answer = answer(challenge, proxyAuthScheme, proxyUser, proxyPassword, proxyDomain, proxyServer, method, requestTarget, ntlm);
                }
                // With no answer the 401 or 407 stays as the result, and request then throws it.
                if (answer == null) return;
                if (server) authorization = answer; else proxyAuthorization = answer;
                // If the server closes after the challenge, the same route is reopened, TLS
                // included, before the next round.
                if ("close".equalsIgnoreCase(responseHeaders.get("Connection"))) {
                    s.close();
                    s = forward ? openProxySocket(authMode == 1) : connectSocket(host, p);
                    if (https && !forward) s = startTls(s, host, p);
                    current = s;
                }
            }
        } finally {
            // The socket is always closed, so no connection is reused between requests.
            current = null;
            s.close();
        }
    }

    /**
     * Opens a TCP connection to host:port, through the proxy when one is set (CONNECT tunnel,
     * SOCKS4 or SOCKS5; an HTTP proxy of type 0 is tunnelled too, since raw bytes must pass).
     */
    public Socket connectSocket(String host, int p) throws IOException {
        // Without a proxy this is a direct connection. Proxy type 0 and 1 both take the CONNECT
        // branch.
        if (!proxyEnabled || OsUtils.isNullOrEmpty(proxyServer)) return open(host, p);
        switch (proxyType) {
            case 2: return socks4(host, p);
            case 3: return socks5(host, p);
            default: return tunnel(host, p);
        }
    }

    /**
     * The proxy that a connection's own socket to host:port goes through, or null to connect
     * directly: FirewallType TUNNEL, SOCKS4 or SOCKS5 at FirewallServer:FirewallPort with
     * FirewallUser/FirewallPassword; otherwise with ProxyAutoDetect the system's proxy for the
     * address; otherwise ProxyServer:ProxyPort as a CONNECT tunnel with ProxyUser/ProxyPassword,
     * unless host is one of the ProxyExceptions. A tunnel answers with ProxyAuthScheme (BASIC,
     * DIGEST, NONE, NEGOTIATE, NTLM); a user may carry its domain before a backslash.
     */
    static HttpConnection forConnection(ConnectionProperties4 props, String host, int p, int timeoutSeconds) {
        // The result has no callback, so status lines are reported to nobody.
        if (props == null) return null;
        HttpConnection c = new HttpConnection(null);
        c.setTimeout(timeoutSeconds);
        // A missing FirewallType becomes "NULL", which matches no kind and leaves kind 0.
        String type = String.valueOf(props.getProperty("FirewallType")).toUpperCase();
        int kind = type.equals("TUNNEL") ? 1 : type.equals("SOCKS4") ? 2 : type.equals("SOCKS5") ? 3 : 0;
        String prefix = "Proxy";
        // Firewall settings win only when a known type and a server are both given; otherwise
        // auto-detection, then ProxyServer, are tried.
        if (kind > 0 && !OsUtils.isNullOrEmpty(props.getProperty("FirewallServer"))) {
            prefix = "Firewall";
        } else if (OsUtils.parseBoolean(props.getProperty("ProxyAutoDetect"), false)) {
            // The first non-direct proxy with a socket address is used: SOCKS as SOCKS5, anything
            // else as a CONNECT tunnel.
            for (java.net.Proxy x : java.net.ProxySelector.getDefault().select(URI.create("socket://" + host + ":" + p))) {
                if (x.type() == java.net.Proxy.Type.DIRECT || !(x.address() instanceof InetSocketAddress)) continue;
                InetSocketAddress a = (InetSocketAddress) x.address();
                c.setProxyServer(a.getHostString());
                c.setProxyPort(a.getPort());
                c.setProxyType(x.type() == java.net.Proxy.Type.SOCKS ? 3 : 1);
                return c;
            }
            return null;
        } else if (OsUtils.isNullOrEmpty(props.getProperty("ProxyServer"))) {
            return null;
        } else {
            // Exceptions are exact, case-insensitive host names separated by semicolons, with no
            // wildcards.
            for (String e : String.valueOf(props.getProperty("ProxyExceptions")).split(";")) {
                if (e.trim().equalsIgnoreCase(host)) return null;
            }
            kind = 1;
        }
        c.setProxyServer(props.getProperty(prefix + "Server"));
        // A missing or non-positive port defaults to 80 for a tunnel and to 1080 for SOCKS.
        c.setProxyPort(OsUtils.parseInt(props.getProperty(prefix + "Port"), 0) > 0
                ? OsUtils.parseInt(props.getProperty(prefix + "Port"), 0) : kind == 1 ? 80 : 1080);
        c.setProxyType(kind);
        String user = props.getProperty(prefix + "User");
        // For example, "CORP\bob" gives domain CORP and user bob; a backslash at index 0 is not
        // split.
        if (user != null && user.indexOf('\\') > 0) {
            c.setProxyDomain(user.substring(0, user.indexOf('\\')));
            user = user.substring(user.indexOf('\\') + 1);
        }
        c.setProxyUser(user);
        c.setProxyPassword(props.getProperty(prefix + "Password"));
        // A missing or unknown scheme name falls back to 0, BASIC.
        int scheme = java.util.Arrays.asList("BASIC", "DIGEST", "NONE", "NEGOTIATE", "NTLM", "PROPRIETARY")
                .indexOf(String.valueOf(props.getProperty("ProxyAuthScheme")).toUpperCase());
        c.setProxyAuthScheme(scheme < 0 ? 0 : scheme);
        return c;
    }

    private Socket open(String host, int p) throws IOException {
        Socket s = new Socket();
        // Seconds are turned into milliseconds and used as both the connect and the read timeout.
        int ms = timeout > 0 ? (int) (timeout * 1000) : 0;
        s.connect(new InetSocketAddress(host, p), ms);
        s.setSoTimeout(ms);
        return s;
    }

    /**
     * With tls, the TLS session runs to the proxy itself, and its host name is checked against the
     * proxy's certificate.
     */
    private Socket openProxySocket(boolean tls) throws IOException {
        Socket s = open(proxyServer, proxyPort);
        return tls ? startTls(s, proxyServer, proxyPort) : s;
    }

    private Socket startTls(Socket s, String host, int p) throws IOException {
        try {
            SSLContext ctx = SSLContext.getDefault();
            // For "*", a fresh context is built whose trust manager checks no certificate chain;
            // otherwise the JDK default context is used.
            if ("*".equals(certificate)) {
                ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] c, String a) { }
                    public void checkServerTrusted(X509Certificate[] c, String a) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, null);
            }
            // autoClose is true, so closing the TLS socket also closes the TCP socket under it.
            SSLSocket t = (SSLSocket) ctx.getSocketFactory().createSocket(s, host, p, true);
            if (!"*".equals(certificate)) {
                // The server's certificate must be issued for the host that was asked for.
                SSLParameters params = t.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                t.setSSLParameters(params);
            }
            // The handshake runs here, so certificate and protocol errors surface from this call
            // as IOException.
            t.startHandshake();
            return t;
        } catch (java.security.GeneralSecurityException e) {
            // Context setup errors are wrapped so callers handle only IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** HTTP CONNECT, answering 407 challenges with the proxy auth scheme (BASIC, DIGEST, NTLM). */
    private Socket tunnel(String host, int p) throws IOException {
        Socket s = open(proxyServer, proxyPort);
        String target = host + ":" + p;
        String auth = proxyAuthScheme == 0 && !OsUtils.isNullOrEmpty(proxyUser) ? basic(proxyUser, proxyPassword) : "";
        NtlmAuthenticator ntlm = proxyAuthScheme == 3 || proxyAuthScheme == 4 ? new NtlmAuthenticator(false) : null;
        // Up to four CONNECT attempts, each carrying the latest Proxy-Authorization answer.
        for (int round = 0; round < 4; round++) {
            String req = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n"
                    + (auth.isEmpty() ? "" : "Proxy-Authorization: " + auth + "\r\n") + "\r\n";
            s.getOutputStream().write(req.getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            readResponse(s.getInputStream(), false, true);
            // Any 2xx opens the tunnel; readResponse read no body for it, so the next bytes on the
            // socket belong to the target.
            if (statusCode / 100 == 2) return s;
            String challenge = responseHeaders.get("Proxy-Authenticate");
            String answer = statusCode == 407 && challenge != null
                    ? answer(challenge, proxyAuthScheme, proxyUser, proxyPassword, proxyDomain, proxyServer, "CONNECT", target, ntlm) : null;
            if (answer == null) break;
            auth = answer;
            // The proxy may close after a challenge, in which case the next attempt needs a new
            // connection.
            if ("close".equalsIgnoreCase(responseHeaders.get("Connection")) || "close".equalsIgnoreCase(responseHeaders.get("Proxy-Connection"))) {
                s.close();
                s = open(proxyServer, proxyPort);
            }
        }
        // Reached when a challenge has no answer, when there is no challenge, or after four
        // rounds; the proxy's last status becomes the error code.
        s.close();
        throw new HttpClientException(statusCode, "The proxy refused the tunnel to " + target + ": " + statusCode + " " + option("statusText"));
    }

    /**
     * The SOCKS4 CONNECT request holds version 4, command 1, the port big-endian, the IPv4
     * address, and the user id ended by a zero byte. Port 8080, for example, is sent as 0x1F 0x90.
     */
    private Socket socks4(String host, int p) throws IOException {
        Socket s = open(proxyServer, proxyPort);
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(4);
        req.write(1);
        req.write(p >> 8);
        req.write(p);
        byte[] ip = literalIPv4(host);
        // SOCKS4a: the address 0.0.0.1 asks the proxy to resolve the host name sent after the user.
        req.write(ip != null ? ip : new byte[]{0, 0, 0, 1});
        req.write((proxyUser == null ? "" : proxyUser).getBytes(StandardCharsets.ISO_8859_1));
        req.write(0);
        if (ip == null) {
            req.write(host.getBytes(StandardCharsets.ISO_8859_1));
            req.write(0);
        }
        s.getOutputStream().write(req.toByteArray());
        byte[] reply = readFully(s.getInputStream(), 8);
        // The second reply byte is the result code, and 90 means granted; the other six bytes are
        // ignored.
        if (reply[1] != 90) {
            s.close();
            throw new HttpClientException(reply[1] & 0xff, "The SOCKS4 proxy refused the connection to " + host + ":" + p + " (code " + (reply[1] & 0xff) + ").");
        }
        return s;
    }

    private Socket socks5(String host, int p) throws IOException {
        Socket s = open(proxyServer, proxyPort);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        boolean withUser = !OsUtils.isNullOrEmpty(proxyUser);
        // The greeting offers "no authentication" (0), plus user/password (2) when a user is set.
        out.write(withUser ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
        byte[] choice = readFully(in, 2);
        // The user/password exchange sends version 1, then each field prefixed with a one-byte
        // length; a reply status other than 0 is a rejection.
        if (choice[1] == 2 && withUser) {
            byte[] u = proxyUser.getBytes(StandardCharsets.UTF_8);
            byte[] pw = (proxyPassword == null ? "" : proxyPassword).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            a.write(1);
            a.write(u.length);
            a.write(u);
            a.write(pw.length);
            a.write(pw);
            out.write(a.toByteArray());
            if (readFully(in, 2)[1] != 0) {
                s.close();
                throw new HttpClientException(407, "The SOCKS5 proxy rejected the user name or password.");
            }
        } else if (choice[1] != 0) {
            s.close();
            throw new HttpClientException(407, "The SOCKS5 proxy offers no usable authentication method.");
        }
        // The host is always sent as a domain name (address type 3) for the proxy to resolve; its
        // length goes in one byte.
        byte[] name = host.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(new byte[]{5, 1, 0, 3, (byte) name.length});
        req.write(name);
        req.write(p >> 8);
        req.write(p);
        out.write(req.toByteArray());
        byte[] head = readFully(in, 4);
        if (head[1] != 0) {
            s.close();
            throw new HttpClientException(head[1], "The SOCKS5 proxy refused the connection to " + host + ":" + p + " (code " + head[1] + ").");
        }
        // The bound address in the reply is 4 bytes for IPv4 (type 1), 16 for IPv6 (type 4), or
        // else length-prefixed. It and the two port bytes are read and dropped, so the stream
        // starts at the tunnelled data.
        int addr = head[3] == 1 ? 4 : head[3] == 4 ? 16 : readFully(in, 1)[0] & 0xff;
        readFully(in, addr + 2);
        return s;
    }

    private static byte[] literalIPv4(String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) return null;
        byte[] ip = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}")) return null;
            ip[i] = (byte) Integer.parseInt(parts[i]);
        }
        return ip;
    }

    /** The header value answering a challenge, or null when the scheme has no (further) answer. */
    private String answer(String challenge, int scheme, String u, String pw, String dom, String host, String verb, String uri, NtlmAuthenticator ntlm) {
        // Without a user name no answer is built, which ends the auth loop.
        if (OsUtils.isNullOrEmpty(u)) return null;
        String c = challenge.trim();
        String lower = c.toLowerCase();
        // NTLM and Negotiate handle both challenge kinds. The text after the scheme name is the
        // base64 server token; a bare challenge after a token was generated means rejection, so
        // null ends the loop.
        if ((scheme == 4 || scheme == 3) && (lower.startsWith("ntlm") || lower.startsWith("negotiate"))) {
            String pkg = lower.startsWith("ntlm") ? "NTLM" : "Negotiate";
            String data = c.length() > pkg.length() ? c.substring(pkg.length()).trim() : "";
            byte[] in = data.isEmpty() ? null : Base64.getDecoder().decode(data);
            if (in == null && ntlm.getLog().contains("Generated token")) return null;
            ntlm.setUseNtlmV2(true);
            byte[] token = ntlm.getAuthenticationToken(pkg, u, dom == null ? "" : dom, pw == null ? "" : pw, host, in, null);
            return pkg + " " + Base64.getEncoder().encodeToString(token);
        }
        if (scheme == 1 && lower.startsWith("digest")) {
            // The parameters after the six letters of "Digest" are parsed.
            Map<String, String> f = parseParams(c.substring(6));
            // A nonce already answered is answered again only when the server marks it stale, so a
            // wrong password does not loop.
            if ("true".equalsIgnoreCase(f.get("stale")) == false && option("digestTried").equals(f.get("nonce"))) return null;
            option("digestTried=" + f.get("nonce"));
            String realm = f.getOrDefault("realm", ""), nonce = f.getOrDefault("nonce", "");
            // Any qop offer is answered with "auth", and the nonce count stays 00000001 because
            // each nonce is answered once.
            String qop = f.containsKey("qop") ? "auth" : null;
            String cnonce = StringUtil.toHex(CryptoUtils.randomBytes(8), false);
            String ha1 = md5(u + ":" + realm + ":" + (pw == null ? "" : pw));
            String ha2 = md5(verb + ":" + uri);
            // This is the HTTP digest response: without qop MD5(HA1:nonce:HA2), with it
            // MD5(HA1:nonce:00000001:cnonce:auth:HA2), where HA1 = MD5(user:realm:password) and
            // HA2 = MD5(method:uri).
            String resp = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2) : md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2);
            StringBuilder sb = new StringBuilder("Digest username=\"").append(u).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"").append(resp).append('"');
            if (qop != null) sb.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append('"');
            if (f.containsKey("opaque")) sb.append(", opaque=\"").append(f.get("opaque")).append('"');
            if (f.containsKey("algorithm")) sb.append(", algorithm=").append(f.get("algorithm"));
            return sb.toString();
        }
        return null;
    }

    private static Map<String, String> parseParams(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Matches key=value pairs whose value is quoted or a bare token. `realm="a b", qop=auth`
        // gives realm "a b" and qop "auth", with keys lower-cased.
        java.util.regex.Matcher x = java.util.regex.Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)").matcher(s);
        while (x.find()) m.put(x.group(1).toLowerCase(), x.group(3) != null ? x.group(3) : x.group(2));
        return m;
    }

    private static String md5(String s) {
        try {
            return StringUtil.toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)), false);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new HttpClientException(0, e.getMessage());
        }
    }

    private static String basic(String u, String pw) {
        // Base64 of "user:password" in UTF-8; a null password counts as empty.
        return "Basic " + Base64.getEncoder().encodeToString((u + ":" + (pw == null ? "" : pw)).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the status line, the headers and (unless headOnly, a CONNECT's success or no body) the body. */
    private void readResponse(InputStream in, boolean headOnly, boolean connect) throws IOException {
        // Blank lines before the status line, such as one left after an earlier body, are skipped.
        String status = readLine(in);
        while (status.isEmpty()) status = readLine(in);
        // A limit of 3 keeps spaces in the reason: "HTTP/1.1 404 Not Found" gives "HTTP/1.1",
        // "404" and "Not Found".
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) throw new IOException("Invalid HTTP status line: " + status);
        statusCode = Integer.parseInt(parts[1].trim());
        option("statusText=" + (parts.length > 2 ? parts[2] : ""));
        if (callback instanceof DataWriter) ((DataWriter) callback).putNamedEntry(parts[0], statusCode, parts.length > 2 ? parts[2] : "");
        // Cleared so that no header from an earlier response, such as an old challenge, survives.
        responseHeaders.clear();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            // Lines with no colon, or with one at the start, are skipped.
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
            // Several challenges may come in separate headers; the one of the configured kind is kept first.
            String old = responseHeaders.get(name);
            // For example, with authScheme 1 and the headers "Basic ..." then "Digest ...", Digest
            // replaces Basic; a later Basic would not replace Digest.
            responseHeaders.put(name, old == null || !name.toLowerCase().endsWith("authenticate") || preferred(value) ? value : old);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = responseHeaders.get("Content-Length");
        // These responses have no body: HEAD, a CONNECT success, 204, 304 and 1xx.
        if (headOnly || connect && statusCode / 100 == 2 || statusCode == 204 || statusCode == 304 || statusCode / 100 == 1) {
            // no body
        } else if ("chunked".equalsIgnoreCase(responseHeaders.get("Transfer-Encoding"))) {
            // Each chunk is a hex size line, with any ";" extension dropped ("1a" means 26 bytes),
            // then the data and a CRLF that readLine consumes. A zero size ends the loop, and
            // trailer lines are skipped up to the blank line.
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(readFully(in, n));
            while (!readLine(in).isEmpty()) { }
        } else if (length != null) {
            body.write(readFully(in, Integer.parseInt(length.trim())));
        } else if (!connect) {
            in.transferTo(body);
        }
        responseBytes = body.toByteArray();
    }

    private boolean preferred(String challenge) {
        String c = challenge.toLowerCase();
        // The scheme that counts for a challenge is chosen from the status just parsed: the proxy
        // scheme for 407, the server scheme otherwise.
        int scheme = statusCode == 407 ? proxyAuthScheme : authScheme;
        return scheme == 1 && c.startsWith("digest") || scheme == 4 && c.startsWith("ntlm") || scheme == 3 && c.startsWith("negotiate");
    }

    /**
     * Reads bytes up to LF, drops every CR and keeps each byte as one char. End of stream returns
     * a partial line, but throws when nothing was read.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (sb.length() == 0) throw new IOException("Connection closed by the peer.");
                break;
            }
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * readNBytes blocks until n bytes or end of stream; a short read means the peer closed early.
     */
    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) throw new IOException("Connection closed by the peer.");
        return b;
    }
}
