package ValvoTo;

import java.io.ByteArrayOutputStream;

/**
 * A session channel that runs a command or shell: the text to send goes out in a phase, and the
 * output comes back through onData (stderr through onErrorData).
 */
class SshExecChannel extends ChannelBase implements ChannelHandler {
    static final byte[] EMPTY_BYTES = SshSession.EMPTY_BYTES;
    /** The connection running this channel (the SSH session is the inherited field of SshChannel). */
    protected SshConnection session;
    protected int state;
    protected boolean asynchronous;
    protected String requestId = "";
    protected SftpException error;
    private String outputText = "";
    private String lineSeparator = "\n";
    private final ByteArrayOutputStream result = new ByteArrayOutputStream();

    SshExecChannel(String channelType) {
        super(channelType);
    }

    /** Opens the channel on the connection's session. */
    public void open(SshConnection connection) {
        this.session = connection;
        connection.session.openChannel(this, null);
    }

    public void setAsynchronous(boolean value) { asynchronous = value; }
    public String getOutputText() { return outputText; }
    public void setOutputText(String text) { outputText = text == null ? "" : text; }
    public String getLineSeparator() { return lineSeparator; }
    public void setLineSeparator(String value) { lineSeparator = value; }

    /** The output received so far. */
    public synchronized String getResultText() { return ByteUtils.decode(result.toByteArray()); }

    public synchronized void setResultText(String text) {
        result.reset();
        byte[] b = ByteUtils.encode(text);
        result.write(b, 0, b.length);
    }

    public void send(byte[] data) {
        write(data, 0, data.length);
    }

    /** Advances an asynchronous channel; plain channels have nothing to advance. */
    public void poll() {
    }

    @Override
    protected void processInput(NtlmWriter packet) {
        onDataPacket(packet);
    }

    public void onDataPacket(NtlmWriter data) {
        onData(data.readBytes());
    }

    public void onExtendedDataPacket(NtlmWriter data) {
        data.readInt();
        onErrorData(data.readBytes());
    }

    @Override
    public synchronized void onData(byte[] data) {
        result.write(data, 0, data.length);
    }

    @Override
    protected void onExtendedData(byte[] data) {
        super.onExtendedData(data);
        onErrorData(data);
    }

    public void onErrorData(byte[] data) {
    }

    @Override
    public void copyFrom(ChannelBase channel) {
        super.copyFrom(channel);
        if (channel instanceof SshExecChannel) {
            SshExecChannel c = (SshExecChannel) channel;
            asynchronous = c.asynchronous;
            outputText = c.outputText;
            lineSeparator = c.lineSeparator;
        }
    }

    @Override
    public void reset() {
        super.reset();
        state = 0;
        error = null;
        requestId = "";
        outputText = "";
        setResultText("");
    }
}
