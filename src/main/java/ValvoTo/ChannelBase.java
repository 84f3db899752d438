package ValvoTo;

/**
 * Base of the channels that run their own protocol over an SSH session channel (SFTP, exec and
 * shell): the received data go to processInput, and processPending advances queued work.
 */
public class ChannelBase extends SshChannel {
    protected boolean active;
    protected boolean initialized;
    protected SftpException pendingError;
    protected String rootPath = "/";
    protected int timeout = 2000;

    ChannelBase(String name) {
        super(null, "session", name);
    }

    ChannelBase(SshSession session, String type, String id) {
        super(session, type, id);
    }

    /** Channel data from the session, positioned at the data string (length first). */
    protected void processInput(NtlmWriter packet) {
        byte[] data = packet.readBytes();
        onData(data);
    }

    /** Received data of channels that do not parse packets themselves. */
    public void onData(byte[] data) {
    }

    /** Advances queued work; nothing is queued here. */
    public void processPending() {
    }

    /** Joins the channel to a client session and starts its service. */
    public void connect(SessionChannel client) {
        attach(client);
    }

    /** Starts the channel's service over the client (called once the channel is set up). */
    public void setClient(SftpClient client) {
        attach(client);
        startSubsystem(client);
    }

    /** Opens the channel and requests its service; plain channels only open. */
    protected void startSubsystem(SshClient client) {
        client.openChannel(this, null);
    }

    /** Runs what is left after a client action. */
    public void afterAction() {
        if (session != null && session.isConnected() && !isClosed()) processPending();
    }

    public void setTimeout(int millis) {
        timeout = millis;
    }

    public int getTimeout() {
        return timeout;
    }

    public void writeData(byte[] buf, int off, int len) {
        if (session == null) throw new SftpException(1021, "Channel is not connected.");
        write(buf, off, len);
    }

    /** The session's path charset, UTF-8 when none is set. */
    protected String getPathEncodingOrDefault() {
        String cs = session == null ? null : session.getCharset();
        return cs == null || cs.isEmpty() ? "UTF8" : cs;
    }

    /** Copies the settings of another channel of the same kind. */
    public void copyFrom(ChannelBase channel) {
        rootPath = channel.rootPath;
        timeout = channel.timeout;
    }

    public void reset() {
        pendingError = null;
        initialized = false;
    }
}
