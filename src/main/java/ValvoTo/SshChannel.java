/*
 * Holds the per-channel state that SshSession reads and updates: the local and remote channel ids,
 * the local window (bytes the peer may still send us), the remote window (bytes we may still send
 * the peer), and the EOF, close and exit-status flags. Writes go to the session, which takes
 * window space with reserveWindow before each data packet and calls addRemoteWindow when the peer
 * adjusts its window. Received data reach the channel through deliver once getInputStream has
 * created the inbox. Reading that stream drives the session's packet loop until data, EOF or close
 * arrive. The window counters, pending buffer and inbox are guarded by the channel's own monitor.
 */
package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * One channel of an SSH connection: its ids at both ends, the flow control windows, and the data
 * held back while the peer's window is closed.
 */
public class SshChannel {
    /**
     * Not final because attach replaces it when a channel built elsewhere is opened on this
     * session.
     */
    protected SshSession session;
    protected final String channelType;
    protected final String channelId;
    /**
     * Both stay -1 until init and setRemoteWindow run; SshSession.openChannel tests localId < 0 to
     * decide whether an id still has to be assigned.
     */
    private int localId = -1, remoteId = -1;
    /**
     * windowSize and maxPacketSize are what we advertise; remoteMaxPacket is the peer's limit,
     * 32768 until the open confirmation replaces it.
     */
    private int windowSize, maxPacketSize, remoteMaxPacket = 32768;
    /**
     * Kept as long so unsigned 32-bit window values and adjustments from the peer fit without
     * going negative.
     */
    private long localWindow, remoteWindow;
    private boolean eof, closed, closeSent;
    private int exitStatus = -1;
    /**
     * pending holds bytes given to receiveData; the next addRemoteWindow sends them. extended
     * collects the stderr stream.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream extended = new ByteArrayOutputStream();
    /**
     * inbox stays null until getInputStream is called; inboxPos is the read offset into the array
     * at the head of the queue.
     */
    private ArrayDeque<byte[]> inbox;
    private int inboxPos;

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
        // The local window starts full, at the size we advertised.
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
        // The held bytes are taken and cleared under the monitor but sent after it is released, so
        // the send, which can wait on the session, does not run while other threads are locked out
        // of the channel.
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
        // Takes the smallest of the request, the remote window, our packet limit and the peer's.
        // Example: len 100000, remoteWindow 50000, maxPacket 32768, remoteMaxPacket 16384 gives
        // 16384 and leaves 33616. With a window of 0 it returns 0, so writeChannelData waits for
        // space before calling it.
        int n = (int) Math.min(Math.min(len, remoteWindow), Math.min(maxPacket, remoteMaxPacket));
        remoteWindow -= n;
        return n;
    }

    /** Keeps data to send once the peer's window opens. */
    public synchronized void receiveData(byte[] buf, int off, int len) {
        pending.write(buf, off, len);
    }

    public synchronized void consumeLocalWindow(int n) {
        // A negative n grows the window; SshSession.adjustLocalWindow passes -add after sending a
        // window adjust.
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
        // closeSent itself is set inside SshSession.sendChannelClose, so a second call sends
        // nothing.
        if (!closeSent && !closed && session.isConnected()) session.sendChannelClose(this);
    }

    protected void onExtendedData(byte[] data) {
        extended.write(data, 0, data.length);
    }

    /** The extended (stderr) data received so far. */
    public byte[] getExtendedData() {
        return extended.toByteArray();
    }

    /** Keeps received data for getInputStream (once that was asked for); false if not kept. */
    synchronized boolean deliver(byte[] data) {
        // False when no stream was asked for; the session then hands the data to its onChannelData
        // hook instead.
        if (inbox == null) return false;
        inbox.add(data);
        return true;
    }

    /** The channel's received data as a stream; reading runs the session until data, EOF or close. */
    public synchronized InputStream getInputStream() {
        // Each call returns a new stream, and all of them share the one inbox and read offset.
        if (inbox == null) inbox = new ArrayDeque<>();
        return new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                // The byte is masked to 0..255 so a data byte of 0xff is not taken for the -1 end
                // marker.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    synchronized (SshChannel.this) {
                        byte[] head = inbox.peek();
                        if (head != null) {
                            // A read can take part of the head array. Example: head of 10 bytes,
                            // inboxPos 4, len 3 copies bytes 4..6 and leaves inboxPos at 7; the
                            // array is dropped only when fully read.
                            int n = Math.min(len, head.length - inboxPos);
                            System.arraycopy(head, inboxPos, b, off, n);
                            inboxPos += n;
                            if (inboxPos == head.length) {
                                inbox.poll();
                                inboxPos = 0;
                            }
                            return n;
                        }
                        // End of stream is reported only after the queue is empty, so data
                        // received before EOF or close are still read.
                        if (eof || closed || !session.isConnected()) return -1;
                    }
                    try {
                        // Runs outside the monitor so the session can deliver into the inbox;
                        // false means no idle timeout, and each pass handles at most one packet or
                        // returns after a short poll.
                        session.pollEvent(false);
                    } catch (SftpException e) {
                        throw new IOException(e.getMessage(), e);
                    }
                }
            }

            public int available() {
                synchronized (SshChannel.this) {
                    byte[] head = inbox.peek();
                    // Counts only the rest of the head array, not the later arrays in the queue.
                    return head == null ? 0 : head.length - inboxPos;
                }
            }

            public void close() {
                SshChannel.this.close();
            }
        };
    }

    /** Writes to the channel, waiting for window space. */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    SshChannel.this.write(b, off, len);
                } catch (SftpException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            public void close() {
                SshChannel.this.close();
            }
        };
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
    /**
     * Synchronized because the window counters change from the reading and writing threads.
     */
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
