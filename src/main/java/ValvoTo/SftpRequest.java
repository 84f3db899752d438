package ValvoTo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One SFTP operation that ChannelSftp runs as a resumable state machine: its settings, its
 * progress, the request ids it still waits on and the responses that have arrived for them.
 */
class SftpRequest {
    public String id = "";
    public int type;
    public int state;
    public SftpException error;
    public int retries;

    // settings copied from the channel
    public boolean compressed, strictCheck, overwrite, preserveTimes, recursive, useStat, forWrite, ownsStream;
    public int maxVersion, bufferSize, windowSize, chunkCount, copyMode, resolveMode;
    public long limitBytes, startOffset;
    public String globPattern = "", dateFormat = "", localFile = "", directory = "", fileName = "", target = "", path = "";
    public byte[] pathEncoding, newlineBytes;
    public OutputStream outputStream;
    public InputStream inputStream;

    // progress
    public FileAttributes attributes;
    public byte[] handle, handleBytes, buffer;
    public long offset, baseOffset, fileSize, bytesSent, bytesReceived;
    public int length;
    public boolean exists;
    public Vector pathParts = new Vector();
    public DateFormatter timer;

    private final Vector requestIds = new Vector();
    private final Vector responses = new Vector();

    public void addRequestId(int requestId) {
        requestIds.addElement(requestId);
    }

    public boolean hasRequestId(int requestId) {
        return requestIds.contains(requestId);
    }

    public int firstRequestId() {
        return (Integer) requestIds.firstElement();
    }

    public void dropRequestId() {
        if (!requestIds.isEmpty()) requestIds.removeElementAt(0);
    }

    /** Requests still waiting for an answer. */
    public int pendingCount() {
        return requestIds.size() - responses.size();
    }

    /** Keeps a response, in the order of the request ids it answers. */
    public void addResponse(NtlmWriter packet) {
        int reqId = packet.getIntAt(1);
        int at = requestIds.indexOf(reqId);
        int pos = 0;
        while (pos < responses.size() && requestIds.indexOf(((NtlmWriter) responses.get(pos)).getIntAt(1)) < at) pos++;
        responses.insertElementAt(packet, pos);
    }

    /** The earliest response (responses are kept in request order). */
    public NtlmWriter firstResponse() {
        return responses.isEmpty() ? null : (NtlmWriter) responses.firstElement();
    }

    public void dropResponse() {
        if (!responses.isEmpty()) responses.removeElementAt(0);
    }

    public int responseCount() {
        return responses.size();
    }

    /** Closes the local streams this request opened itself. */
    public void closeStreams() {
        try {
            try {
                if (ownsStream && inputStream != null) inputStream.close();
            } finally {
                if (ownsStream && outputStream != null) outputStream.close();
            }
        } catch (IOException e) {
            throw new SftpException(e);
        } finally {
            inputStream = null;
            outputStream = null;
        }
    }
}
