package ValvoTo;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Base of the clients that send a request body over HTTP (HttpConnection) and read the reply, such
 * as SoapMethodCall: the request and reply buffers, the URL, content type and timeout, the
 * operations that performOperation(id) runs (0 interrupt, 1 GET, 2 POST, 4 reset) and the events of a call, which
 * subclasses pass on to their listener. Error codes: 150 the server could not be reached, 151 an
 * HTTP error status, 163 the server or proxy refused the credentials, 201 interrupted.
 */
public abstract class AbstractRpcClient extends Bytes {
    /** Guards the operation that runs. */
    protected final Object operationLock = new Object();
    /** An error recorded while an operation ran (201: interrupted); reportRecordedError() reports it. */
    protected volatile SftpException recordedError;
    /** The bytes of the last call: 0 the request sent, 1 the reply received. */
    protected final Transfer[] transfers = {new Transfer(), new Transfer()};
    private final HttpConnection http;
    private String url = "", contentType = "", replyContentType = "", userAgent = "";
    private byte[] request = EMPTY, reply = EMPTY;
    private long timeout = 60;
    private boolean keepReply = true;

    /** The bytes of one direction of a call. */
    public static final class Transfer {
        private byte[] data = EMPTY;

        /** The first count bytes. */
        public byte[] firstBytes(long count) {
            return Arrays.copyOf(data, (int) Math.min(count, data.length));
        }
    }

    /** cache, when it is an HttpConnection, is the connection (with its proxy and auth settings) used. */
    public AbstractRpcClient(Object listener, Object cache) {
        super(listener);
        http = cache instanceof HttpConnection ? (HttpConnection) cache : new HttpConnection(null);
    }

    /** Reads ("Name") or sets ("Name=Value") a setting: URL, ContentType, Timeout, UserAgent. */
    public String config(String setting) throws SftpException {
        return handleConfig(new ConnectionSetting(setting));
    }

    protected String handleConfig(ConnectionSetting s) throws SftpException {
        if (s.nameEquals("URL")) {
            if (s.isFlagOnly()) return url;
            url = s.getValue();
        } else if (s.nameEquals("ContentType")) {
            if (s.isFlagOnly()) return contentType;
            contentType = s.getValue();
        } else if (s.nameEquals("Timeout")) {
            if (s.isFlagOnly()) return String.valueOf(timeout);
            setTimeout(s.getLongValue());
        } else if (s.nameEquals("UserAgent")) {
            if (s.isFlagOnly()) return userAgent;
            userAgent = s.getValue();
        } else {
            return getAttribute(s);
        }
        return "";
    }

    /** The timeout of a call in seconds, 0 for none. */
    public void setTimeout(long seconds) { timeout = seconds; }

    /** The request body. */
    public void setRequestBody(byte[] body) { request = body == null ? EMPTY : body; }
    public byte[] getRequestBody() { return request; }

    /** The reply body (empty when setKeepReply(false)). */
    public byte[] getReply() { return reply; }

    /** Whether the reply body is kept after a call; otherwise only the transfer events get it. */
    public void setKeepReply(boolean keep) { keepReply = keep; }

    /** The request's content type. */
    public String getRequestContentType() { return contentType; }
    public void setRequestContentType(String value) { contentType = value == null ? "" : value; }

    /** The reply's content type. */
    public String getReplyContentType() { return replyContentType; }

    public void interruptCall() throws SftpException { performOperation(0); }
    public void reset() throws SftpException { performOperation(4); }

    /** Runs an operation: 0 interrupt, 1 GET, 2 POST the request body, 4 reset. */
    public void performOperation(int id) throws SftpException {
        switch (id) {
            case 0: interrupt(); break;
            case 1: send("GET"); break;
            case 2: send("POST"); break;
            case 4: clear(false); break;
            default: throw new SftpException(202, "Unknown operation " + id + ".");
        }
    }

    /** Interrupts the running call: its connection is closed and it fails with error 201. */
    protected void interrupt() {
        recordedError = new SftpException(201, "Operation interrupted.");
        abortConnection();
    }

    /** Clears the error of an earlier operation before a new one. */
    protected void clearError() { recordedError = null; }

    /** Closes the connection of a running call. */
    protected void abortConnection() {
        try {
            http.abort();
        } catch (IOException ex) {
            onError(150, "Cannot close the connection: " + ex.getMessage());
        }
    }

    /** Reports the recorded error through the error event and clears it. */
    protected void reportRecordedError() {
        SftpException e = recordedError;
        recordedError = null;
        if (e != null) onError(e.getCode(), e.getMessage());
    }

    /** Raises an operation's error as an SftpException. */
    protected void throwError(Exception e) throws SftpException {
        throw e instanceof SftpException ? (SftpException) e : new SftpException(e, 150, e.getMessage());
    }

    /** Clears the request, the reply and the content types; closeConnection also ends a running call. */
    public void clear(boolean closeConnection) {
        if (closeConnection) abortConnection();
        request = EMPTY;
        reply = EMPTY;
        contentType = "";
        replyContentType = "";
        transfers[0].data = EMPTY;
        transfers[1].data = EMPTY;
    }

    /** Adds header lines ("Name: value\r\n") to a request. */
    protected void addHeaders(StringBuffer headers) {
    }

    private void send(String method) throws SftpException {
        if (url.isEmpty()) throw new SftpException(150, "No URL specified.");
        byte[] body = "GET".equals(method) ? EMPTY : request;
        StringBuffer headers = new StringBuffer();
        addHeaders(headers);
        http.setMethod(method);
        http.setTimeout(timeout);
        http.setContentType(contentType.isEmpty() ? null : contentType);
        http.setOtherHeaders(headers.toString());
        http.option("useragent=" + userAgent);
        http.setRequestBody(body);
        onLog(1, method + " " + url, "Info");
        transfer(0, body);
        HttpClientException failure = null;
        String target = url;
        for (int redirects = 0; ; redirects++) {
            failure = null;
            try {
                http.request(target);
            } catch (HttpClientException ex) {
                if (recordedError != null) throw recordedError;
                failure = ex;
            }
            String location = http.getResponseHeader("Location");
            boolean[] accept = {redirects < 20};
            if (failure == null || http.getStatusCode() / 100 != 3 || location == null) break;
            onRedirect(location, accept);
            if (!accept[0]) break;
            target = java.net.URI.create(target).resolve(location).toString();
        }
        if (http.getStatusCode() > 0) {
            onStatus(http.getStatusCode(), http.option("statusText"));
            for (Map.Entry<String, String> h : http.getResponseHeaders().entrySet()) {
                onHeader(h.getKey(), h.getValue());
                if (h.getKey().equalsIgnoreCase("Set-Cookie")) cookie(h.getValue());
            }
            String type = http.getResponseHeader("Content-Type");
            replyContentType = type == null ? "" : type;
            transfer(1, http.getResponseBytes());
            reply = keepReply ? http.getResponseBytes() : EMPTY;
        }
        if (failure != null) {
            int status = http.getStatusCode();
            throw new SftpException(status == 0 ? 150 : status == 401 || status == 407 ? 163 : 151, failure.getMessage());
        }
    }

    /** Raises the cookie event for a Set-Cookie value: name=value; Expires=..; Domain=..; Path=..; Secure. */
    private void cookie(String header) {
        Map<String, String> attrs = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String[] parts = header.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            attrs.put(parts[i].substring(0, eq < 0 ? parts[i].length() : eq).trim(), eq < 0 ? "" : parts[i].substring(eq + 1).trim());
        }
        int eq = parts[0].indexOf('=');
        if (eq <= 0) return;
        onCookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim(), attrs.getOrDefault("Expires", ""),
                attrs.getOrDefault("Domain", ""), attrs.getOrDefault("Path", ""), attrs.containsKey("Secure"));
    }

    private void transfer(int direction, byte[] data) {
        transfers[direction].data = data;
        onTransferStart(direction);
        onTransfer(direction, data.length, data);
        onTransferEnd(direction);
    }

    // The events of a call; subclasses pass them to their listener.

    /** The connection closed. */
    public void onDisconnected(int code, String description) { }
    /** An element of a reply was read (raised by subclasses that parse replies as they come). */
    public void onElement(String namespace, int depth, String name, String attributes) { }
    /** A redirect; clearing accept[0] refuses it. */
    public void onRedirect(String location, boolean[] accept) { }
    /** The reply's status line. */
    public void onStatus(int statusCode, String description) { }
    /** A header of the reply. */
    public void onHeader(String field, String value) { }
    /** A cookie the server set. */
    public void onCookie(String name, String value, String expires, String domain, String path, boolean secure) { }
    /** A transfer starts (0 the request, 1 the reply). */
    public void onTransferStart(int direction) { }
    /** The bytes of a transfer so far. */
    public void onTransfer(int direction, long count, byte[] data) { }
    /** A transfer ended. */
    public void onTransferEnd(int direction) { }
    /** An error that ended an operation. */
    public void onError(int code, String description) { }
    /** A log line: level, message and kind. */
    public void onLog(int level, String message, String type) { }
}
