package ValvoTo;

import java.util.Vector;

/**
 * Base of components that report DataSink events to an owner and are configured with
 * "Name=Value" settings. Subclasses supply the entry types of their buffer, queue and pending
 * lists and handle their own setting names before passing the rest here.
 */
public abstract class ConnectionBase<B, Q, P> implements DataSink {
    protected Object sink;
    protected Object config;
    protected int mode;
    protected boolean enabled = false;
    private String googleProjectId = "";
    private String oauthAuthorization = "";

    protected ConnectionBase(Object sink, Object config, int mode) {
        this.sink = sink;
        this.config = config;
        this.mode = mode;
    }

    protected abstract B createBufferEntry();

    protected abstract Q createQueueEntry();

    protected abstract P createPendingEntry();

    protected abstract Vector getBuffers();

    protected abstract Vector getQueue();

    protected abstract Vector getPending();

    /**
     * Applies settings written as "Name=Value" pairs separated by ';'. A bare name reads the
     * setting; the result of the last pair is returned.
     */
    public String config(String settings) throws SftpException {
        String result = "";
        for (String pair : settings.split(";")) {
            if (pair.trim().length() > 0) result = handleSetting(new ConnectionSetting(pair));
        }
        return result;
    }

    /** Handles Enabled; any other name is unknown here. */
    protected String handleSetting(ConnectionSetting setting) throws SftpException {
        if (setting.nameEquals("Enabled")) {
            if (setting.isFlagOnly()) return String.valueOf(enabled);
            enabled = setting.getBooleanValue();
            return "";
        }
        throw new SftpException("Unknown configuration setting: " + setting.getName());
    }

    public String getGoogleProjectId() {
        return googleProjectId;
    }

    public void setGoogleProjectId(String value) {
        googleProjectId = value == null ? "" : value;
    }

    public String getOAuthAuthorization() {
        return oauthAuthorization;
    }

    public void setOAuthAuthorization(String value) {
        oauthAuthorization = value == null ? "" : value;
    }
}
