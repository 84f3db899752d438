/*
 * Runs an SFTP server on the loopback interface. start opens the listener and an accept thread,
 * and acceptLoop then gives each connection a numeric id, an SftpSession and its own daemon thread
 * running serve, which pumps waitForEvent until the session disconnects. As ServerHandler, the
 * server decides logins from the password and key maps, allows only "session" channels and the
 * "sftp" subsystem, and tracks channels under connection-qualified ids. The per-operation fire*
 * hooks turn changes into PERMISSION_DENIED when readOnly is set. Login state lives in
 * ThreadLocals, so it belongs to whichever thread calls the handler.
 */
package ValvoTo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An SFTP server: accepts SSH connections on a local port and runs each as an SftpSession on its
 * own thread, serving the files under a local root. Logins are checked against the users and
 * public keys added to it.
 */
class SftpServer implements ServerHandler {
    /**
     * Maps each user to a password. For an unknown user get returns null, which never equals the
     * supplied data in authorize.
     */
    private final Map<String, String> passwords = new HashMap<>();
    /**
     * Maps each user to a set of Base64 key blobs; authorize compares these to the keyBlob of the
     * offered key.
     */
    private final Map<String, Set<String>> userKeys = new HashMap<>();
    /**
     * Channels are stored under SshChannel.getId(), and onChannelEof looks them up as connectionId
     * + "." + channel number.
     */
    private final Map<String, SshChannel> channels = new ConcurrentHashMap<>();
    /**
     * Sessions are keyed by the id that acceptLoop assigns, and serve removes a session's entry
     * when it ends.
     */
    private final Map<String, SftpSession> sessions = new ConcurrentHashMap<>();
    private final ThreadLocal<String> currentUser = new ThreadLocal<>();
    /**
     * Each thread starts unauthenticated. authorize, fireUserAuthRequest and onDisconnected change
     * only the calling thread's value.
     */
    private final ThreadLocal<Boolean> authenticated = ThreadLocal.withInitial(() -> false);
    private String localRoot = "";
    private String newline = "\n";
    private boolean readOnly;
    private HostKey hostKey;
    private ServerSocket listener;
    /**
     * Incremented under the server's lock, so the first connection gets "1" and the third gets
     * "3".
     */
    private int connectionCounter;

    public void setLocalRoot(String root) { localRoot = root; }
    public void setNewline(String value) { newline = value; }
    public String getNewline() { return newline; }
    public void setReadOnly(boolean value) { readOnly = value; }
    public void setHostKey(HostKey key) { hostKey = key; }
    public void addUser(String user, String password) { passwords.put(user, password); }

    /** Allows a user to log in with a public key, given as its SSH key blob in Base64. */
    public void addUserKey(String user, String keyBlobBase64) {
        // The key set is created on a user's first key, and adding the same blob again leaves a
        // single entry.
        userKeys.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add(keyBlobBase64);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        // Binds only to the loopback address with a backlog of 50. With port 0 the system picks a
        // free port, which getLocalPort reports back.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "SftpServer-accept");
        // As a daemon, the accept thread does not keep the JVM alive after the caller finishes.
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        // Closing the listener makes the blocked accept throw, which ends acceptLoop. Sessions
        // that are already running are then closed one by one.
        if (listener != null) listener.close();
        for (SftpSession s : sessions.values()) s.closeConnection(false, false);
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                // A failed accept, including the one caused by stop, ends the loop for good.
                return;
            }
            String id;
            synchronized (this) { id = "" + (++connectionCounter); }
            SftpSession session = new SftpSession(this, socket, id);
            // The session is configured completely before its thread starts.
            if (hostKey != null) session.setHostCert(hostKey);
            session.setAllowedMethods("publickey,password");
            if (!localRoot.isEmpty()) session.setLocalRoot(localRoot);
            // The session is registered before its thread runs, so onChannelCommand and fireError
            // can find it by connection id.
            sessions.put(id, session);
            Thread t = new Thread(() -> serve(id, session), "SftpServer-" + id);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(String id, SftpSession session) {
        try {
            // The loop calls waitForEvent until the session reports it is disconnected. An
            // SftpException is logged as the end of the connection, and in every case the finally
            // block unregisters the session.
            session.setConnected(true);
            while (session.isConnected()) session.waitForEvent();
        } catch (SftpException e) {
            session.logInfo("Connection " + id + " ended: " + e.getMessage());
        } finally {
            sessions.remove(id);
        }
    }

    public SshChannel getChannel(String id) { return channels.get(id); }

    // ---- ServerHandler

    public boolean isAuthDone() { return authenticated.get(); }
    public String getUsername() { String u = currentUser.get(); return u == null ? "" : u; }
    public Vector getDefaultPrompts() { Vector v = new Vector(); v.add(new PromptInfo("Password: ", false)); return v; }
    public boolean useUtf8() { return true; }

    public void checkService(String connectionId, String service, boolean[] available) {
        // Only the ssh-userauth and ssh-connection services are offered.
        available[0] = service.equals("ssh-userauth") || service.equals("ssh-connection");
    }

    public void authorize(String connectionId, String user, String service, String method, String data, boolean[] success,
                          boolean[] verify, String[] methods, String keyType) {
        boolean ok = false;
        if (method.equals("password")) {
            // The comparison fails when data is null or the user is unknown.
            ok = data != null && data.equals(passwords.get(user));
        } else if (method.equals("publickey")) {
            Set<String> keys = userKeys.get(user);
            ok = keys != null && keys.contains(keyBlob(data));
            // verify[0] reports whether the offered key is known.
            if (verify != null && verify.length > 0) verify[0] = ok;
        }
        success[0] = ok;
        if (ok) {
            currentUser.set(user);
            // A password login marks the thread authenticated at once, and so does a public key
            // login when no verify array is given. When a verify array is given, only the user is
            // recorded.
            if (!method.equals("publickey") || verify == null) authenticated.set(true);
        }
        // The advertised methods are always "publickey,password", whether or not the login
        // succeeded.
        if (methods != null && methods.length > 0) methods[0] = "publickey,password";
    }

    /** The key blob in Base64 of the key text that ServerConnection passes (Base64 of an RFC 4716 block). */
    private static String keyBlob(String data) {
        StringBuilder b = new StringBuilder();
        // The key text arrives MIME-Base64-encoded, so it is decoded to ASCII and split on LF or
        // CRLF.
        for (String line : new String(Base64.getMimeDecoder().decode(data), StandardCharsets.US_ASCII).split("\r?\n"))
            if (!line.startsWith("----") && !line.contains(":")) b.append(line.trim());
        return b.toString();
    }

    public void onDisconnect(String connectionId, int reason, String message) { }
    /**
     * Only the calling thread's login flag is cleared.
     */
    public void onDisconnected(String connectionId, int reason, String message) { authenticated.set(false); }

    public void onChannelOpen(String connectionId, String channelName, String channelType, byte[] additional, boolean[] allow) {
        // A channel is allowed when either its name or its type is "session".
        allow[0] = "session".equals(channelName) || "session".equals(channelType);
    }

    public void onChannelOpened(String connectionId, SshChannel channel) { channels.put(channel.getId(), channel); }
    public void onChannelClosed(String connectionId, SshChannel channel) { channels.remove(channel.getId()); }
    /** The client is done with the channel (its subsystem ends): close it. */
    public void onChannelEof(String connectionId, int channel) {
        // Channel ids take the form connectionId.channelNumber; for example, connection "2" with
        // channel 0 is "2.0".
        SshChannel ch = channels.get(connectionId + "." + channel);
        if (ch != null) ch.close();
    }
    public void notifyChannelReady(String connectionId) { }
    public void onChannelRequest(String connectionId, int channel, byte[] data) { }

    /** Only the sftp subsystem is served: its channel becomes the session's SFTP channel. */
    public void onChannelCommand(String connectionId, int channel, String command, byte[] data, boolean[] reply) {
        // An env request is always accepted; every other request is refused unless it is the sftp
        // subsystem below.
        reply[0] = command.equals("env");
        SftpSession s = sessions.get(connectionId);
        if (command.equals("subsystem") && s != null) {
            NtlmWriter r = new NtlmWriter(data); // the whole CHANNEL_REQUEST message
            // The fields of the CHANNEL_REQUEST message (RFC 4254) are skipped in order: the
            // message type byte, the recipient channel, the request type and the want-reply flag.
            // The next string is the subsystem name.
            r.readByte();
            r.readInt();
            r.readString();
            r.readBoolean();
            reply[0] = r.readString().equals("sftp");
            // The channel's connection-qualified id becomes the session's working path.
            if (reply[0]) s.setWorkingPath(connectionId + "." + channel);
        }
    }

    public void onChannelMessage(String connectionId, int channel, String type, byte[] data) { }
    public void onMessage(String connectionId, int code, String message, String language) { }
    public void logDebugLine(String connectionId, String line) { }
    /**
     * TCP/IP port forwarding requests are always declined.
     */
    public void onTcpipForward(String connectionId, String address, int[] port, boolean[] accept) { accept[0] = false; }
    public void onCancelTcpipForward(String connectionId, String address, int port) { }

    // ---- SFTP events of the sessions: a read-only server refuses changes with PERMISSION_DENIED (3)

    private void refuseChange(boolean before, int[] status) {
        // A status is changed only before the operation runs, only in read-only mode and only when
        // no earlier handler has set it. After-events and existing errors pass through unchanged.
        if (before && readOnly && status[0] == 0) status[0] = 3;
    }

    public void fireUserAuthRequest(String connectionId, String user, String service, String method, String data, boolean[] ok,
                                    boolean[] changePassword, String[] sessionId, String[] remoteDir, String prompt) {
        // Because a verify array is passed, a public key login does not set the flag inside
        // authorize; the next line sets it for any successful method.
        boolean[] verify = {false};
        authorize(connectionId, user, service, method, data, ok, verify, new String[1], "");
        if (ok[0]) authenticated.set(true);
        // When the client has no remote directory yet, it starts at "/".
        if (remoteDir != null && remoteDir.length > 0 && (remoteDir[0] == null || remoteDir[0].isEmpty())) remoteDir[0] = "/";
    }

    public void fireError(String connectionId, int code, String message) {
        SftpSession s = sessions.get(connectionId);
        // An error for a connection that no longer has a session is dropped.
        if (s != null) s.logInfo("SFTP error " + code + ": " + message);
    }

    public void fireOpenFile(String app, String prefix, String path, int access, int flags, FileAttributes attrs, String[] handle,
                             boolean before, int[] status) {
        // An open whose flags fall in mask 0x1e or whose access falls in mask 6 goes through
        // refuseChange; every other open passes untouched.
        if ((flags & 0x1e) != 0 || (access & 6) != 0) refuseChange(before, status);
    }

    public void fireCloseFile(String app, String prefix, String hostPath, String path, int[] status) { }
    public void fireReadFile(String app, String prefix, String path, long offset, int len, int[] status) { }
    /**
     * Writes, attribute changes, directory creation and removal, file removal and renames are all
     * refused in read-only mode, whereas reads and listings are not checked.
     */
    public void fireWriteFile(String app, String prefix, String path, long offset, boolean before, int[] status) { refuseChange(before, status); }
    public void fireOpenDirectory(String app, String prefix, String path, boolean before, int[] status) { }
    public void fireDirectoryListing(String app, String prefix, String path, int flags, String[] names, int[] status) { }
    public void fireGetAttributes(String app, String prefix, String path, int flags, FileAttributes attrs, int[] status) { }
    public void fireSetAttributes(String app, String prefix, String path, FileAttributes attrs, boolean before, int[] status) { refuseChange(before, status); }
    public void fireCreateDirectory(String app, String prefix, String path, FileAttributes attrs, boolean before, int[] status) { refuseChange(before, status); }
    public void fireRemoveDirectory(String app, String prefix, String path, boolean before, int[] status) { refuseChange(before, status); }
    public void fireRemoveFile(String app, String prefix, String path, boolean before, int[] status) { refuseChange(before, status); }
    public void fireRenameFile(String app, String prefix, String src, String dst, int flags, boolean before, int[] status) { refuseChange(before, status); }
}
