/*
 * Holds the per-file state of one SFTP transfer: the remote name and handle, a local input or
 * output stream, the offset and byte counts, the file times, and a TransferState that tracks
 * request ids in flight against a window. The static openers return a local file stream already
 * moved to an offset. The instance openers attach a stream and record whether close() must close
 * it or only flush it. openOutputFile reads position, so a resume offset must be set before it is
 * called.
 */
package ValvoTo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One file of an SFTP transfer: the remote file and its handle, the local file or stream, the
 * position and counts, and the state of the requests in flight.
 */
class LocalStreams {
    /** The pipelined requests of a transfer. */
    static final class TransferState {
        private int state;
        /**
         * Never below 1, because setMaxOutstanding clamps it; with the default of 1, the window is
         * full as soon as one request is pending.
         */
        private int maxOutstanding = 1;
        /**
         * Pending request ids in the order they were added, so index 0 is the oldest.
         * removeRequest boxes the id so that List.remove matches by value and not by index.
         */
        private final List<Integer> requests = new ArrayList<>();
        FileAttributes attributes;

        int getState() { return state; }
        void setState(int s) { state = s; }
        int getOutstanding() { return requests.size(); }
        void setMaxOutstanding(int n) { maxOutstanding = Math.max(1, n); }
        boolean isWindowFull() { return requests.size() >= maxOutstanding; }
        void addRequest(int id) { requests.add(id); }
        void removeRequest(int id) { requests.remove(Integer.valueOf(id)); }
        /**
         * Returns Integer.MAX_VALUE when no request is pending.
         */
        int getOldestRequest() { return requests.isEmpty() ? Integer.MAX_VALUE : requests.get(0); }
    }

    final TransferState state = new TransferState();
    long dataLimit;
    private String remoteFile;
    private String localFile = "";
    private byte[] handle;
    private InputStream input;
    private OutputStream output;
    /**
     * Set by each opener. A stream handed in with false is only flushed (output) or left open
     * (input) by close().
     */
    private boolean ownsStream = true;
    private boolean closed;
    private long position, size, sent, received;
    private long accessTime, modifiedTime, creationTime;
    private DateFormatter deadline;

    LocalStreams(String remoteFile, byte[] handle) {
        this.remoteFile = remoteFile;
        this.handle = handle;
    }

    /** Opens a local file for reading from offset; size[0] receives its length. */
    static InputStream openInputFile(String file, long[] size, long offset) {
        try {
            File f = new File(file);
            // isFile is false both for a missing path and for a directory, so both report "not
            // found".
            if (!f.isFile()) throw new SftpException(1106, "Local file \"" + file + "\" not found.");
            // The caller passes an array of at least one element to receive the length.
            size[0] = f.length();
            FileInputStream in = new FileInputStream(f);
            // Moving the channel makes reads start at offset; an offset of 0 or less reads from
            // the start.
            if (offset > 0) in.getChannel().position(offset);
            return in;
        } catch (IOException e) {
            throw new SftpException(e, 1106, "Cannot open local file \"" + file + "\": " + e.getMessage());
        }
    }

    static InputStream openInput(String file, long[] size, long offset) {
        return openInputFile(file, size, offset);
    }

    void openInput(String file, InputStream in, boolean ownsStream) {
        localFile = file;
        input = in;
        this.ownsStream = ownsStream;
    }

    void openOutput(OutputStream out, boolean ownsStream) {
        output = out;
        this.ownsStream = ownsStream;
    }

    /** Opens the local file for writing: appended at the position when resuming, else replaced. */
    void openOutputFile(String file, boolean overwrite) {
        localFile = file;
        File f = new File(file);
        // An existing file is refused only when overwrite is off and this is not a resume
        // (position 0); at any position above 0 the file is reused.
        if (f.exists() && !overwrite && position == 0) {
            throw new SftpException(1107, "Local file \"" + file + "\" already exists.");
        }
        try {
            if (position > 0) {
                RandomAccessFile raf = new RandomAccessFile(f, "rw");
                // Cuts the file back to the resume point before appending. For example, a
                // 1500-byte local file with position 1000 is cut to 1000 bytes, and the next write
                // lands at byte 1000.
                raf.setLength(position);
                raf.close();
                output = new FileOutputStream(f, true);
            } else {
                output = new FileOutputStream(f);
            }
            ownsStream = true;
        } catch (IOException e) {
            throw new SftpException(e, 1107, "Cannot open local file \"" + file + "\": " + e.getMessage());
        }
    }

    void close() {
        closed = true;
        try {
            if (ownsStream && input != null) input.close();
            if (ownsStream && output != null) output.close();
            else if (output != null) output.flush();
        } catch (IOException e) {
            throw new SftpException(e, 1107, "Cannot close local file \"" + localFile + "\": " + e.getMessage());
        } finally {
            input = null;
            output = null;
        }
    }

    boolean isClosed() { return closed; }
    byte[] getHandle() { return handle; }
    void setHandle(byte[] h) { handle = h; }
    String getRemoteFile() { return remoteFile; }
    void setRemoteFile(String f) { remoteFile = f; }
    String getLocalFile() { return localFile; }
    void setLocalFile(String f) { localFile = f; }
    InputStream getInputStream() { return input; }
    OutputStream getOutputStream() { return output; }
    long getPosition() { return position; }
    void setPosition(long p) { position = p; }
    long getSize() { return size; }
    void setSize(long s) { size = s; }
    long getSent() { return sent; }
    void addSent(long n) { sent += n; }
    long getReceived() { return received; }
    void addReceived(long n) { received += n; }
    long getAccessTime() { return accessTime; }
    void setAccessTime(long t) { accessTime = t; }
    long getModifiedTime() { return modifiedTime; }
    void setModifiedTime(long t) { modifiedTime = t; }
    long getCreationTime() { return creationTime; }
    void setCreationTime(long t) { creationTime = t; }
    DateFormatter getDeadline() { return deadline; }
    void setDeadline(DateFormatter d) { deadline = d; }
}
