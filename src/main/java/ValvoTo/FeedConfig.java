package ValvoTo;

/**
 * The HTTP settings of one remote feed; -1 (or null) leaves the connection's default. authScheme
 * and authMode take HttpConnection's codes.
 */
class FeedConfig {
    public String authToken;
    public String extraInfo;
    /** "*" accepts any server certificate. */
    public String certificate;
    public String proxyServer;
    public long timeout = -1;
    public String method;
    public int maxRedirects = -1;
    public String user;
    public String password;
    public String domain;
    public Object privateKey;
    public int authScheme = -1;
    public int authMode;
    public int sslProtocols = -1;
    /** Whether a 304 answer counts as success. */
    public boolean retryOnNotModified;
}
