package ValvoTo;

import java.util.Hashtable;

/**
 * One feed fetch: the per-feed configs (by normalized URL, "" for the default), the connection
 * settings, the request body and, once fetched, the response.
 */
class FeedRequest {
    public final Hashtable<String, FeedConfig> feedConfigs = new Hashtable<String, FeedConfig>();
    public ConnectionSettings settings = new ConnectionSettings();
    private RowGroup body;
    private String responseText;
    private byte[] responseBytes;

    public RowGroup getBody() {
        return body;
    }

    public void setBody(RowGroup body) {
        this.body = body;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String text) {
        responseText = text;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(byte[] bytes) {
        responseBytes = bytes;
    }
}
