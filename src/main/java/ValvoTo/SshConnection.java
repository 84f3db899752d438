package ValvoTo;

/**
 * Runs shell and exec channels over a client session and reports their results: data, errors and
 * completion go to the listener, keyed by the request id of the channel's phase.
 */
class SshConnection {
    /** Receives the events of the channels. */
    interface Listener {
        void onData(String requestId, SshExecChannel channel, byte[] data);

        void onError(String requestId, int code, String message);

        void onCompleted(String requestId, int code, String message, int exitStatus);
    }

    final SshSession session;
    private final Listener listener;
    private int requestCounter;

    SshConnection(SshSession session, Listener listener) {
        this.session = session;
        this.listener = listener;
    }

    public synchronized String nextRequestId() {
        return "" + (++requestCounter);
    }

    public void processEvents() {
        session.processEvents();
    }

    /** Asks for a pseudo terminal on the channel (RFC 4254 "pty-req"). */
    public void requestPty(SshExecChannel channel, String termType, int columns, int rows, boolean forwardAgent, String modes) {
        if (forwardAgent) session.sendChannelRequest(channel, "auth-agent-req@openssh.com", null);
        NtlmWriter p = session.newPacket(98);
        p.writeInt(channel.getRemoteId());
        p.writeString("pty-req");
        p.writeBoolean(true);
        p.writeString(termType);
        p.writeInt(columns);
        p.writeInt(rows);
        p.writeInt(0);
        p.writeInt(0);
        byte[] m = ByteUtils.encode(modes == null ? "" : modes);
        p.writeInt(m.length + 1);
        p.writeBytes(m);
        p.writeByte((byte) 0);
        NtlmWriter reply = session.sendRequest(p, new byte[] {99, 100});
        if (session.getPacketType(reply) != 99) throw new SftpException(1033, "Pseudo terminal request failed.");
    }

    /** Starts the service ("shell", "exec" with the command, "subsystem" with its name) on the channel. */
    public void requestChannel(ChannelHandler channel, String service, String argument) {
        session.sendChannelRequest((SshChannel) channel, service, argument);
    }

    public void fireData(String requestId, SshExecChannel channel, byte[] data) {
        if (listener != null) listener.onData(requestId, channel, data);
    }

    public void fireError(String requestId, int code, String message) {
        if (listener != null) listener.onError(requestId, code, message);
    }

    public void fireCompleted(String requestId, int code, String message, int exitStatus) {
        if (listener != null) listener.onCompleted(requestId, code, message, exitStatus);
    }
}
