package ValvoTo;

import java.io.ByteArrayOutputStream;

/**
 * One channel of an SSH connection: its ids at both ends, the flow control windows, and the data
 * held back while the peer's window is closed.
 */
public class SshChannel {
    protected SshSession session;
    protected final String channelType;
    protected final String channelId;
    private int localId = -1, remoteId = -1;
    private int windowSize, maxPacketSize, remoteMaxPacket = 32768;
    private long localWindow, remoteWindow;
    private boolean eof, closed, closeSent;
    private int exitStatus = -1;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream extended = new ByteArrayOutputStream();

    public SshChannel(SshSession session, String type, String id) {
        this.session = session;
        this.channelType = type;
        this.channelId = id;
    }

    void attach(SshSession session) {
        this.session = session;
    }

    public void init(int localId, int windowSize, int maxPacketSize) {
        this.localId = localId;
        this.windowSize = windowSize;
        this.maxPacketSize = maxPacketSize;
        this.localWindow = windowSize;
    }

    /** Same as init. */
    public void open(int localId, int windowSize, int maxPacketSize) {
        init(localId, windowSize, maxPacketSize);
    }

    public synchronized void setRemoteWindow(int remoteId, long window, int maxPacket) {
        this.remoteId = remoteId;
        this.remoteWindow = window;
        this.remoteMaxPacket = maxPacket;
    }

    /** The peer opened its window further; held-back data go out first. */
    public void addRemoteWindow(long n) {
        byte[] held;
        synchronized (this) {
            remoteWindow += n;
            held = pending.toByteArray();
            pending.reset();
        }
        if (held.length > 0) session.writeChannelData(this, held, 0, held.length);
    }

    /** Takes up to len bytes (and at most one packet) of the peer's window. */
    public synchronized int reserveWindow(int len, int maxPacket) {
        int n = (int) Math.min(Math.min(len, remoteWindow), Math.min(maxPacket, remoteMaxPacket));
        remoteWindow -= n;
        return n;
    }

    /** Keeps data to send once the peer's window opens. */
    public synchronized void receiveData(byte[] buf, int off, int len) {
        pending.write(buf, off, len);
    }

    public synchronized void consumeLocalWindow(int n) {
        localWindow -= n;
    }

    public void write(byte[] buf, int off, int len) {
        session.writeChannelData(this, buf, off, len);
    }

    /** Sends EOF. */
    public void sendEof() {
        session.sendChannelEof(this);
    }

    /** Sends CLOSE unless sent already. */
    public void close() {
        if (!closeSent && !closed && session.isConnected()) session.sendChannelClose(this);
    }

    protected void onExtendedData(byte[] data) {
        extended.write(data, 0, data.length);
    }

    /** The extended (stderr) data received so far. */
    public byte[] getExtendedData() {
        return extended.toByteArray();
    }

    public SshSession getSession() { return session; }
    public String getChannelType() { return channelType; }
    public String getChannelId() { return channelId; }
    public String getId() { return channelId; }
    public int getChannelNumber() { return localId; }
    public int getLocalId() { return localId; }
    public int getRemoteId() { return remoteId; }
    public int getWindowSize() { return windowSize; }
    public int getMaxPacketSize() { return maxPacketSize; }
    public synchronized long getLocalWindow() { return localWindow; }
    public synchronized long getRemoteWindow() { return remoteWindow; }
    public synchronized long getRemoteWindowSize() { return remoteWindow; }
    public boolean isEof() { return eof; }
    public void setEof(boolean eof) { this.eof = eof; }
    public boolean isClosed() { return closed; }
    void setClosed() { closed = true; }
    boolean isCloseSent() { return closeSent; }
    void setCloseSent() { closeSent = true; }
    public int getExitStatus() { return exitStatus; }
    void setExitStatus(int status) { exitStatus = status; }
}
