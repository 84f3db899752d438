/*
 * Sorts fetched text into either an error or the request's response text: setText tries the JSON
 * pattern, then the XML one, and only text that matches neither reaches the request. Bytes are
 * passed to the request without any check.
 */
package ValvoTo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a fetched feed into its request. A JSON error document ({"error": {"code": ..,
 * "message": ..}}) or an XML one (<error><code>..</code><message>..</message></error>) is kept as
 * the error instead.
 */
class FeedResponse {
    /**
     * With ^ and no MULTILINE flag, the error document must open the text, after optional
     * whitespace; the code may be quoted or bare and ends at a quote, comma or brace, and the
     * message keeps its backslash escapes undecoded.
     */
    private static final Pattern JSON_ERROR = Pattern.compile(
            "^\\s*\\{\\s*\"error\"\\s*:\\s*\\{.*?\"code\"\\s*:\\s*\"?([^\",}]*)\"?.*?\"message\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL);
    private static final Pattern XML_ERROR = Pattern.compile(
            "^\\s*(?:<\\?xml[^>]*>\\s*)?<(?:\\w+:)?error\\b.*?<(?:\\w+:)?code>([^<]*)<.*?<(?:\\w+:)?message[^>]*>([^<]*)<", Pattern.DOTALL);
    private final FeedRequest request;
    private String errorCode;
    private String errorMessage;

    public FeedResponse(FeedRequest request) {
        this.request = request;
    }

    public void setText(String text) {
        for (Pattern p : new Pattern[]{JSON_ERROR, XML_ERROR}) {
            Matcher m = p.matcher(text);
            if (m.find()) {
                // The first pattern that matches wins; the code is trimmed, and the message is
                // kept exactly as captured.
                errorCode = m.group(1).trim();
                errorMessage = m.group(2);
                return;
            }
        }
        request.setResponseText(text);
    }

    public void setBytes(byte[] data) {
        request.setResponseBytes(data);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
