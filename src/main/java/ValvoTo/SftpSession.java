/*
 * Runs the SFTP side of one SSH connection. Channel data comes in through onChannelRequest,
 * parsePackets rebuilds the length-prefixed packets, and handleKexMessage passes each one by its
 * type byte to a handler that reads the request, calls a file operation and replies through
 * sendPacket. Most file operations resolve the client path against the remote directory, fire a
 * before event on the SftpServer, touch the local file system only when a local root is set, and
 * then fire an after event. One int[] status holder is passed through all of these steps, so
 * listeners can veto a step or change its result. Open files and directories are kept in
 * openHandles, and lock guards handle ids, lookups and the flags that keep sends and request
 * handling one at a time.
 */
package ValvoTo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;

/**
 * Serves as the SftpCallbacks implementation for one connection. Listeners can change results in
 * the middle of a call through setters such as setFileData, setNameFilters and setOwnerName, and
 * the operations read those values back after each event.
 */
public class SftpSession extends ServerConnection implements SftpCallbacks {

    private static final String[] EMPTY_STRINGS = new String[0];
    /**
     * This is the upper bound on an incoming packet body. parsePackets rejects any longer length,
     * and handleRead caps reply data at this value minus 1024 (261120 bytes).
     */
    private static final int MAX_PACKET_LENGTH = 256 * 1024;

    /**
     * Set only when the constructor is given an SftpServer. Every notify method checks it for
     * null, so without a server the events are skipped and the status chosen by the local file
     * code stands.
     */
    private SftpServer server2   = null;
    private int        maxVersion;
    /**
     * handleVersion sets this to the smaller of the client's version and maxVersion. It decides
     * which optional request fields are read and how names and attributes are written.
     */
    private int        protocolVersion;
    /**
     * Holds a channel id. createChannel builds a ChannelSftp while it is non-empty,
     * onChannelRequest parses data only from the channel with this id, and currentFolder looks
     * that channel up for sending.
     */
    protected String   workingPath       = "";
    /**
     * True while one thread is inside the send in sendPacket. Other senders wait on lock, so the
     * bytes of two packets never interleave.
     */
    private boolean    sendingPacket     = false;
    /**
     * headerBuffer and headerFill collect the 4-byte length prefix, and packetBuffer and
     * packetFill collect the body. receiveState is 0 while reading the prefix and 1 while reading
     * the body. All of these persist between parsePackets calls, so one packet may arrive in
     * several pieces.
     */
    private byte[]     headerBuffer      = new byte[4];
    private int        headerFill        = 0;
    private int        packetLength      = 0;
    /**
     * Starts at 4096 bytes and is replaced by a larger array when a packet needs one. It never
     * shrinks.
     */
    private byte[]     packetBuffer      = new byte[4096];
    private int        packetFill        = 0;
    private int        receiveState      = 0;
    /**
     * Set while handleKexMessage is handling a request, so a second caller waits until the first
     * request is done.
     */
    private boolean    processing        = false;
    private String     remoteHost        = "";
    private String     statusMessage     = "";
    /**
     * statFile clears this before its attributes event, and a listener may set it. writeEntry then
     * uses it as the long name for protocol 3 and below.
     */
    private String     ownerName         = "";
    /**
     * Buffer shared with listeners. readFile exposes the bytes it read here and takes back a
     * replacement, and writeFile exposes the incoming data here.
     */
    private byte[]     fileData          = EMPTY_BYTES;
    /**
     * An empty value means no local root, so operations only fire events and leave the actual work
     * to listeners.
     */
    private String     localRoot         = "";
    private Hashtable  openHandles       = new Hashtable();
    private int        handleCounter     = 0;
    private String[]   nameFilters       = EMPTY_STRINGS;
    private String     remoteDirectory   = "";
    private String     pathPrefix        = "";
    private String     errorMessage      = "";
    /**
     * setNameFilters sets this flag. openDirectory clears it before its after event and checks it
     * afterwards to learn whether the listener supplied entries.
     */
    private boolean    filterChanged     = false;
    private boolean    restrictToRemoteRoot = false;
    private boolean    preserveAttributes = true;
    /**
     * Chooses the flags argument that openDirectory passes to FileHandle.open: 0 while true, 1
     * when false.
     */
    private boolean    readOnlyOpen      = true;
    /**
     * When true, removeFile retries a failed delete after closing an open handle on the same local
     * path.
     */
    private boolean    retryAfterClose   = false;
    /**
     * The most entries one handleReadDir reply carries.
     */
    private int        maxBatchSize      = 200;

    SftpSession(Object server, java.net.Socket socket, String name) {
        super(server, socket, name);
        if (server != null && server instanceof SftpServer) {
            server2 = (SftpServer) server;
        }
    }

    public void setMaxVersion(int version) { maxVersion = version; }
    /**
     * Returns protocolVersion, which stays 0 until handleVersion has run.
     */
    public int computeSharedSecret() { return protocolVersion; }
    public String authenticationLoop() { return workingPath; }
    public void setWorkingPath(String path) { workingPath = path; }
    public String getStatusMessage() { return statusMessage; }
    public void setStatusMessage(String msg) { statusMessage = msg; }
    public byte[] getFileData() { return fileData; }
    public void setFileData(byte[] data) {
        // A null array gives length 0, so processInput stores EMPTY_BYTES.
        processInput(data, 0, data != null ? data.length : 0);
    }
    public void processInput(byte[] data, int off, int len) {
        // Null data or a zero length stores EMPTY_BYTES, so fileData is never null. Otherwise
        // fileData becomes the range from off for len bytes, taken through subArray.
        fileData = (data == null || len == 0) ? EMPTY_BYTES : StringUtil.subArray(data, off, len);
    }
    public String[] getNameFilters() { return nameFilters; }
    public void setNameFilters(String[] filters) {
        // Marks filterChanged on every call, even when the value is unchanged. A null argument is
        // stored as EMPTY_STRINGS.
        filterChanged = true;
        nameFilters = filters != null ? filters : EMPTY_STRINGS;
    }
    public String getLocalRoot() { return localRoot; }
    public void setLocalRoot(String root) {
        // Turns a non-empty root into its canonical form, with an IOException rethrown as
        // SftpException. One trailing separator is then dropped unless the path is a single
        // character, so "/" stays "/". An empty string is stored as is and switches the local root
        // off.
        if (root.length() > 0) {
            File dir = new File(root);
            try { root = dir.getCanonicalPath(); }
            catch (IOException ex) { throw new SftpException(ex); }
            if ((root.endsWith("\\") || root.endsWith("/")) && root.length() > 1) {
                root = root.substring(0, root.length() - 1);
            }
        }
        localRoot = root;
    }
    public boolean hasLocalRoot() { return localRoot.length() > 0; }
    public boolean getRestrictToRemoteRoot() { return restrictToRemoteRoot; }
    public void setRestrictToRemoteRoot(boolean v) { restrictToRemoteRoot = v; }
    public boolean getPreserveAttributes() { return preserveAttributes; }
    public void setPreserveAttributes(boolean v) { preserveAttributes = v; }
    public String getRemoteDirectory() { return remoteDirectory; }
    public void setRemoteDirectory(String dir) {
        // Passes the directory through combinePath with "/" as the base, the same call
        // resolveLocalPath uses to join relative client paths.
        remoteDirectory = PacketFactory.combinePath("/", dir, true);
    }
    /**
     * Ids are decimal strings of a counter raised under lock, the first being "1". openFile also
     * uses this when a listener leaves the handle id empty.
     */
    private String nextHandleId() { synchronized (lock) { return "" + (++handleCounter); } }
    public String getPathPrefix() { return pathPrefix; }
    public void setPathPrefix(String prefix) { pathPrefix = prefix; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String name) { ownerName = name; }
    public int getMaxBatchSize() { return maxBatchSize; }
    public void setMaxBatchSize(int size) { maxBatchSize = size; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String msg) { errorMessage = msg; }
    @Override
    public boolean isAuthDone() { return server2.isAuthDone(); }

    private void sendPacket(NtlmWriter packet) {
        // Waits on lock while another send is running, then waits until isKexComplete reports
        // true, and only then claims sendingPacket.
        synchronized (lock) {
            while (sendingPacket) waitForSignal();
            if (!sendingPacket) while (!isKexComplete()) waitForSignal();
            sendingPacket = true;
        }
        try {
            // Fill in the length prefix before sending
            packet.putUInt32At(0, (long) (packet.getLength() - 4));
            sendChannelData(currentFolder(), packet.getBuffer(), 0, packet.getLength());
        } finally {
            // This runs even if sending throws. It logs the packet, releases the flag and wakes
            // all waiters, so a failed send does not block later senders.
            logPacket(packet, true);
            synchronized (lock) { sendingPacket = false; CollectionUtil.notifyAllWaiters(lock); }
        }
    }

    protected SshChannel currentFolder() {
        // A null or empty workingPath gives a null channel. Otherwise the channel is looked up on
        // the server by that id.
        return (workingPath == null || workingPath.length() == 0) ? null : server2.getChannel(workingPath);
    }

    /**
     * Reads the type byte at absolute offset 0, so the result does not depend on how far the
     * packet has been read. handleStat and handleSetStat call it again after reading their fields.
     */
    protected byte handleServiceRequest(NtlmWriter p) { return p.getByte(0); }

    private NtlmWriter newPacket(byte type) {
        // Writes a zero length placeholder that sendPacket fills in, then the type byte. Handlers
        // then append the request id and the body.
        NtlmWriter p = new NtlmWriter();
        p.writeInt(0);
        p.writeByte(type);
        return p;
    }

    private String[] readStringArray(NtlmWriter p) {
        // Treats everything left in the packet as length-prefixed strings. It first walks the
        // 4-byte lengths from the current position without moving it, then reads that many UTF-8
        // strings. For example, prefixes 3 and 5 span 4+3+4+5 = 16 bytes and give a count of 2.
        int count = 0;
        int current = p.getPosition();
        while (current < p.getLength()) {
            current += 4 + p.getInt(current);
            count++;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) result[i] = p.readString("UTF8");
        return result;
    }

    private void sendStatus(int reqId, int code) {
        // A message a handler put in errorMessage wins; otherwise the standard text for the code
        // is used. errorMessage is cleared after writing, so a custom message applies to one reply
        // only.
        if (errorMessage.length() == 0) errorMessage = PacketFactory.getStatusText(code);
        NtlmWriter p = newPacket((byte) 101);
        p.writeInt(reqId);
        p.writeInt(code);
        p.writeString(errorMessage, "UTF8");
        errorMessage = "";
        p.writeString(remoteHost);
        sendPacket(p);
    }

    private void writeEntry(NtlmWriter p, FileAttributes attrs, String name, String filename) {
        // Writes the filename, then a long name for protocol 3 and below, then the attributes
        // (empty ones when attrs is null). The long name is the name argument when non-empty.
        // Otherwise it is an ls-style line: mode string, link count 1, user and group (0 when
        // blank), size, modify time as "MMM d HH:mm", and the filename. When attrs is null the
        // bare filename is the long name.
        p.writeString(filename, "UTF8");
        if (protocolVersion <= 3) {
            if (name.length() > 0) {
                p.writeString(name, "UTF8");
            } else {
                String longName = filename;
                if (attrs != null) {
                    longName = attrs.getModeString() + " 1";
                    longName += " " + (attrs.getUser().length() > 0 ? attrs.getUser() : "0");
                    longName += " " + (attrs.getGroup().length() > 0 ? attrs.getGroup() : "0");
                    longName += " " + attrs.getSize();
                    longName += " " + DateFormatter.format(new Date(attrs.getModifyTime()), "MMM d HH:mm");
                    longName += " " + filename;
                }
                p.writeString(longName, "UTF8");
            }
        }
        if (attrs == null) attrs = new FileAttributes();
        attrs.writeTo(p, protocolVersion);
    }

    // Protocol versions 3 and below carry the file type in the permission bits
    private void normalizeAttributes(FileAttributes attrs) {
        attrs.setFlags(4799);
        // Flags are set for every version. For protocol 3 and below, getVersion() values 1, 2 and
        // 3 each OR a different type pattern into the permissions; any other value leaves them
        // unchanged.
        if (protocolVersion <= 3) {
            if (attrs.getVersion() == 2) attrs.setPermissions(attrs.getPermissions() | 16384);
            if (attrs.getVersion() == 1) attrs.setPermissions(attrs.getPermissions() | 32768);
            if (attrs.getVersion() == 3) attrs.setPermissions(attrs.getPermissions() | 40960);
        }
    }

    @Override
    public void logPacket(NtlmWriter p, boolean logToAudit) {
        // Logs only above level 1, and above level 2 asks describePacket for the fuller form.
        // sendPacket passes true for logToAudit and handleKexMessage passes false.
        if (getLogLevel() > 1)
            onMessage(getLogLevel(), SftpClient.describePacket(p, logToAudit, getLogLevel() > 2, getLogFormat()), "Info");
    }

    protected void handleKexMessage(NtlmWriter packet) {
        // Claims processing under lock and waits for a signal while another request holds it. The
        // finally block below releases it.
        while (true) {
            synchronized (lock) {
                if (!processing) { processing = true; break; }
            }
            waitForSignal();
        }
        // Reset for every request, so a message from the previous request does not carry over.
        statusMessage = "";
        try {
            logPacket(packet, false);
            switch (handleServiceRequest(packet)) {
                // -56 is the signed byte for 200 (200 - 256). This type carries the hash requests
                // that handleCheckHash answers.
                case -56:
                    handleCheckHash(packet);
                    break;
                case 1:
                    handleVersion(packet);
                    break;
                case 3:
                    handleCreateFile(packet);
                    break;
                case 4:
                    handleClose(packet);
                    break;
                case 5:
                    handleRead(packet);
                    break;
                case 6:
                    handleWrite(packet);
                    break;
                // Types 7, 8 and 17 share handleStat, but only type 8 makes it treat the path as
                // an open handle id.
                case 7:
                case 8:
                case 17:
                    handleStat(packet);
                    break;
                // In the same way, type 10 makes handleSetStat treat the name as a handle id.
                case 9:
                case 10:
                    handleSetStat(packet);
                    break;
                case 11:
                    handleOpenDir(packet);
                    break;
                case 12:
                    handleReadDir(packet);
                    break;
                case 13:
                    handleDeleteFile(packet);
                    break;
                case 14:
                    handleFSetStat(packet);
                    break;
                case 15:
                    handleRemoveFile(packet);
                    break;
                case 16:
                    handleOpenFile(packet);
                    break;
                case 18:
                    handleRename(packet);
                    break;
                default:
                    logInfo("Received unsupported SFTP packet type: " + handleServiceRequest(packet) + ".");
                    // Unknown types still read the request id at the current position, so the
                    // status 8 reply can be matched to the request.
                    sendStatus(packet.readInt(), 8);
                    break;
            }
        } finally {
            synchronized (lock) { processing = false; }
        }
    }

    protected void handleVersion(NtlmWriter p) {
        // A version of 0 or below counts as 1, and the reply offers the lower of that and
        // maxVersion. For example, client 6 with maxVersion 4 gives 4, and client 2 gives 2. Above
        // 3 the reply adds a "newline" pair carrying the server's line separator.
        int ver = p.readInt();
        if (ver <= 0) ver = 1;
        protocolVersion = Math.min(ver, maxVersion);
        logInfo("Negotiated SFTP protocol draft version: " + protocolVersion);
        NtlmWriter reply = newPacket((byte) 2);
        reply.writeInt(protocolVersion);
        if (server2 != null && protocolVersion > 3) {
            reply.writeString("newline");
            reply.writeString(server2.getNewline());
        }
        sendPacket(reply);
    }

    protected void handleOpenFile(NtlmWriter p) {
        // Resolves a client path and returns it as one name entry. The flags byte (default 1) and
        // the string list are optional and read only while bytes remain. listDirectory puts the
        // resolved path in nameHolder, and that path is then stat'ed.
        int reqId = p.readInt();
        String dir = p.readString("UTF8");
        byte flags = 1;
        String[] filter = EMPTY_STRINGS;
        if (p.getRemaining() > 0) flags = p.readByte();
        if (p.getRemaining() > 0) filter = readStringArray(p);
        int[] status = new int[]{ 0 };
        String[] nameHolder = new String[]{ "" };
        FileAttributes attrs = new FileAttributes();
        listDirectory(dir, flags, filter, nameHolder, status);
        if (status[0] == 0) {
            statFile(nameHolder[0], false, 0, attrs, status);
            // Only flags 3 turns a failed stat into status 2. Other flags reply with the name
            // anyway, carrying whatever attributes were filled in.
            if (flags == 3 && status[0] != 0) {
                sendStatus(reqId, 2);
            } else {
                NtlmWriter reply = newPacket((byte) 104);
                reply.writeInt(reqId);
                reply.writeInt(1);
                writeEntry(reply, attrs, ownerName, nameHolder[0]);
                sendPacket(reply);
            }
        } else {
            sendStatus(reqId, status[0]);
        }
    }

    protected void handleOpenDir(NtlmWriter p) {
        // On success the reply carries the new directory handle string; otherwise it carries the
        // status openDirectory left.
        int reqId = p.readInt();
        String dir = p.readString("UTF8");
        String[] handle = new String[]{ "" };
        int[] status = new int[]{ 0 };
        openDirectory(dir, handle, status);
        if (status[0] == 0) {
            NtlmWriter reply = newPacket((byte) 102);
            reply.writeInt(reqId);
            reply.writeString(handle[0]);
            sendPacket(reply);
        } else {
            sendStatus(reqId, status[0]);
        }
    }

    protected void handleClose(NtlmWriter p) {
        // Always answers with a status: 0 on success, 9 for an unknown handle, or whatever the
        // pending attributes or notifyClose set.
        int reqId = p.readInt();
        String handle = p.readString();
        int[] status = new int[]{ 0 };
        closeHandle(handle, status);
        sendStatus(reqId, status[0]);
    }

    protected void handleReadDir(NtlmWriter p) {
        // Pulls up to maxBatchSize entries from a directory handle into one reply. For example,
        // with 3 entries left and maxBatchSize 200, entries 0 to 2 are filled, and at i = 3 the
        // status becomes 1, so count is 3. On the next request the end is hit at once, count is 0,
        // and status 1 goes back instead of a name list.
        int reqId = p.readInt();
        String handle = p.readString();
        int[] status = new int[]{ 0 };
        String[] nameBuf = new String[]{ "" };
        FileAttributes[] attrs = new FileAttributes[maxBatchSize];
        String[] names = new String[maxBatchSize];
        String[] owners = new String[maxBatchSize];
        int count = maxBatchSize;
        for (int i = 0; i < maxBatchSize; i++) {
            attrs[i] = new FileAttributes();
            updateAttributes(handle, nameBuf, attrs[i], status);
            names[i] = nameBuf[0];
            owners[i] = ownerName;
            // Status 1 marks the end of the listing
            if (status[0] == 1 || status[0] == 9) { count = i; break; }
        }
        if (count > 0) {
            NtlmWriter reply = newPacket((byte) 104);
            reply.writeInt(reqId);
            reply.writeInt(count);
            for (int i = 0; i < count; i++) writeEntry(reply, attrs[i], owners[i], names[i]);
            sendPacket(reply);
        } else {
            sendStatus(reqId, status[0]);
        }
    }

    protected void handleStat(NtlmWriter p) {
        int reqId = p.readInt();
        String path = p.readString("UTF8");
        // Attribute flags are read from the packet only above protocol 3; before that, 0xFFFF asks
        // for everything.
        int attrFlags = 0xFFFF;
        if (protocolVersion > 3) attrFlags = p.readInt();
        boolean follow = (handleServiceRequest(p) == 8);
        int[] status = new int[]{ 0 };
        FileAttributes attrs = new FileAttributes();
        statFile(path, follow, attrFlags, attrs, status);
        if (status[0] == 0) {
            NtlmWriter reply = newPacket((byte) 105);
            reply.writeInt(reqId);
            attrs.writeTo(reply, protocolVersion);
            sendPacket(reply);
        } else {
            sendStatus(reqId, status[0]);
        }
    }

    protected void handleSetStat(NtlmWriter p) {
        int reqId = p.readInt();
        String path = p.readString("UTF8");
        boolean follow = (handleServiceRequest(p) == 10);
        // FileAttributes decodes the rest of the packet for the negotiated version. The reply is
        // always a status.
        FileAttributes attrs = new FileAttributes(p, protocolVersion);
        int[] status = new int[]{ 0 };
        setAttributes(path, follow, attrs, status);
        sendStatus(reqId, status[0]);
    }

    protected void handleFSetStat(NtlmWriter p) {
        // Decodes a path and attributes and creates the directory through createDirectory,
        // answering with a status.
        int reqId = p.readInt();
        String handle = p.readString("UTF8");
        FileAttributes attrs = new FileAttributes(p, protocolVersion);
        int[] status = new int[]{ 0 };
        createDirectory(handle, attrs, status);
        sendStatus(reqId, status[0]);
    }

    protected void handleRename(NtlmWriter p) {
        int reqId = p.readInt();
        String oldPath = p.readString("UTF8");
        String newPath = p.readString("UTF8");
        int flags = 0;
        // Rename flags are read only above protocol 3; earlier versions pass 0.
        if (protocolVersion > 3) flags = p.readInt();
        int[] status = new int[]{ 0 };
        renameFile(oldPath, newPath, flags, status);
        sendStatus(reqId, status[0]);
    }

    protected void handleDeleteFile(NtlmWriter p) {
        // Deletes a file through removeFile and answers with a status.
        int reqId = p.readInt();
        String path = p.readString("UTF8");
        int[] status = new int[]{ 0 };
        removeFile(path, status);
        sendStatus(reqId, status[0]);
    }

    protected void handleRemoveFile(NtlmWriter p) {
        // Removes a directory through removeDirectory and answers with a status.
        int reqId = p.readInt();
        String path = p.readString("UTF8");
        int[] status = new int[]{ 0 };
        removeDirectory(path, status);
        sendStatus(reqId, status[0]);
    }

    protected void handleCreateFile(NtlmWriter p) {
        int reqId = p.readInt();
        String path = p.readString("UTF8");
        int access = 0;
        // From protocol 5 on, an access word comes before the open flags; earlier versions pass
        // access 0. On success the reply carries the new handle.
        if (protocolVersion >= 5) access = p.readInt();
        int flags = p.readInt();
        FileAttributes attrs = new FileAttributes(p, protocolVersion);
        String[] handle = new String[]{ "" };
        int[] status = new int[]{ 0 };
        openFile(path, access, flags, attrs, handle, status);
        if (status[0] == 0) {
            NtlmWriter reply = newPacket((byte) 102);
            reply.writeInt(reqId);
            reply.writeString(handle[0]);
            sendPacket(reply);
        } else {
            sendStatus(reqId, status[0]);
        }
    }

    protected void handleRead(NtlmWriter p) {
        int reqId = p.readInt();
        String handle = p.readString();
        long offset = p.readLong();
        int len = p.readInt();
        // A read longer than a packet holds, or past 2^31 (negative here), is answered short
        if (len < 0 || len > MAX_PACKET_LENGTH - 1024) len = MAX_PACKET_LENGTH - 1024;
        int[] status = new int[]{ 0 };
        // The buffer is sized to the capped length, so a request for 1000000 bytes allocates
        // 261120. Only the count readFile returns is sent, and end of file comes back as status 1.
        byte[] data = new byte[len];
        int actual = readFile(handle, offset, len, data, status);
        if (status[0] == 0) {
            NtlmWriter reply = newPacket((byte) 103);
            reply.writeInt(reqId);
            reply.writeBytes(data, 0, actual);
            sendPacket(reply);
        } else {
            sendStatus(reqId, status[0]);
        }
    }

    protected void handleWrite(NtlmWriter p) {
        int reqId = p.readInt();
        String handle = p.readString();
        long offset = p.readLong();
        // The reply is always a status from writeFile.
        byte[] data = p.readBytes();
        int[] status = new int[]{ 0 };
        writeFile(handle, data, offset, status);
        sendStatus(reqId, status[0]);
    }

    private int copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        // Copies at most what the source still holds after srcOff and returns that count, which
        // parsePackets uses to advance its offsets.
        int avail = Math.min(src.length - srcOff, len);
        System.arraycopy(src, srcOff, dst, dstOff, avail);
        return avail;
    }

    protected void handleCheckHash(NtlmWriter p) {
        // Answers four request names. The two handle variants look the file up in openHandles, and
        // the two name variants resolve the path into the local root. A directory gets status 24,
        // an unknown handle 9, and a missing named file 10.
        int reqId = p.readInt();
        String checkMethod = p.readString();
        NtlmWriter reply = null;
        if (!(checkMethod.equals("check-file-handle")
                || checkMethod.equals("check-file-name")
                || checkMethod.equals("md5-hash-handle")
                || checkMethod.equals("md5-hash"))) {
            sendStatus(reqId, 8);
            return;
        }
        boolean md5Only = checkMethod.equals("md5-hash-handle") || checkMethod.equals("md5-hash");
        boolean useHandle = checkMethod.equals("check-file-handle") || checkMethod.equals("md5-hash-handle");
        String fname = p.readString();
        String algorithm = "";
        String hostPath = "";
        long fileLength = 0L;
        FileHandle fh = null;
        if (useHandle) {
            fh = findHandle(fname);
            if (fh == null) { sendStatus(reqId, 9); return; }
            if (fh.isDirectory()) { sendStatus(reqId, 24); return; }
            hostPath = fh.getLocalPath();
            fileLength = (new File(hostPath)).length();
        } else {
            hostPath = resolveHostPath(fname);
            File f = new File(hostPath);
            if (f.isDirectory()) { sendStatus(reqId, 24); return; }
            if (!f.exists()) { sendStatus(reqId, 10); return; }
            fileLength = f.length();
        }
        if (!md5Only) {
            String[] algos = StringUtil.split(p.readString(), ",");
            for (int i = 0; i < algos.length; i++) {
                // Putting commas on both sides makes the match whole-word, so "sha2" finds nothing
                // while "sha256" matches. The client's order decides: "md5,sha1" picks md5.
                if (",sha256,sha224,sha384,sha512,sha1,md5,".indexOf("," + algos[i] + ",") >= 0) { algorithm = algos[i]; break; }
            }
        } else {
            algorithm = "md5";
        }
        if (algorithm.length() == 0) {
            errorMessage = "Unsupported hash algorithms proposed. Supported hash algorithms: sha256,sha224,sha384,sha512,sha1,md5";
            sendStatus(reqId, 4);
            return;
        }
        long startPos  = p.readLong();
        long hashLen   = p.readLong();
        // A length of 0 means up to the end of the file: fileLength 10000 with start 2000 gives
        // 8000. Otherwise start plus length may not pass the end, so start 9000 with length 2000
        // on a 10000-byte file gets status 4.
        if (hashLen == 0) hashLen = fileLength - startPos;
        if (startPos + hashLen > fileLength) {
            errorMessage = "Hash data more than file size.";
            sendStatus(reqId, 4);
            return;
        }
        DigestCalculator hasher = new DigestCalculator();
        if (md5Only) {
            String expectedHash = p.readString();
            // An empty file gets status 8 and no hash.
            if (fileLength == 0L) { sendStatus(reqId, 8); return; }
            // The probe covers the first min(fileLength, 2048) bytes, so a 500-byte file probes
            // 500 bytes and a larger file probes 2048.
            int probeSize = fileLength < 2048L ? (int) fileLength : 2048;
            try {
                hasher.append(PacketFactory.hashFileRange(hostPath, 0L, probeSize, algorithm));
            } catch (Exception ex) { sendStatus(reqId, 4); return; }
            // The range hash is only returned when the client's hash of the file start matches
            if (expectedHash.equals(hasher.getValue())) {
                try {
                    hasher.setValue(PacketFactory.hashFileRange(hostPath, startPos, hashLen, algorithm));
                } catch (Exception ex) { sendStatus(reqId, 4); return; }
            } else {
                // On a mismatch the hasher is cleared, and the reply carries its value after clear
                // instead of the range hash.
                hasher.clear();
            }
            reply = newPacket((byte) 201);
            reply.writeInt(reqId);
            reply.writeString("md5-hash");
            reply.writeString(hasher.getValue());
        } else {
            int blockSize = p.readInt();
            try {
                // Splits the range into blockSize pieces, rounding up. hashLen 8000 with blockSize
                // 3000 gives (8000+2999)/3000 = 3 blocks, and a blockSize of 0 gives one block
                // over the whole range. Each block's hash is appended, and the reply carries
                // getCombined.
                int numBlocks = (blockSize == 0) ? 1 : (int) ((hashLen + blockSize - 1) / blockSize);
                for (int i = 0; i < numBlocks; i++) {
                    if (i == numBlocks - 1) {
                        // The last block takes whatever remains of hashLen. In the example above
                        // that is 8000 - 2*3000 = 2000.
                        hasher.append(PacketFactory.hashFileRange(hostPath, startPos + (long) i * blockSize, hashLen - (long) i * blockSize, algorithm));
                    } else {
                        hasher.append(PacketFactory.hashFileRange(hostPath, startPos + (long) i * blockSize, blockSize, algorithm));
                    }
                }
            } catch (Exception ex) { sendStatus(reqId, 4); return; }
            reply = newPacket((byte) 201);
            reply.writeInt(reqId);
            reply.writeString(algorithm);
            reply.writeString(hasher.getCombined());
        }
        sendPacket(reply);
    }

    @Override
    protected SshChannel createChannel(SshSession session, String request, String chatString) {
        // While workingPath is set, new channels become a ChannelSftp with a 4096 buffer, the
        // maximum version and the server's newline bytes. Otherwise the base class creates the
        // channel.
        if (!StringUtil.isNullOrEmpty(workingPath)) {
            ChannelSftp sftp = new ChannelSftp(session, request, chatString);
            sftp.setBufferSize(4096);
            sftp.setMaxVersion(maxVersion);
            sftp.setNewline(StringUtil.toBytes(server2.getNewline()));
            return sftp;
        }
        return super.createChannel(session, request, chatString);
    }

    @Override
    protected void onChannelOpened(SshChannel channel) {
        // When the opened channel's id matches workingPath, ignoring case, workingPath is emptied
        // before the base class handles the open.
        if (workingPath.equalsIgnoreCase(channel.getChannelId())) workingPath = "";
        super.onChannelOpened(channel);
    }

    @Override
    protected void onChannelRequest(SshChannel channel, NtlmWriter p) {
        // Only data from the channel whose id equals workingPath exactly goes to the SFTP parser.
        // Any other channel is handled by the base class.
        if (!workingPath.equals(channel.getChannelId())) {
            super.onChannelRequest(channel, p);
            return;
        }
        onPayload(p.readBytes());
    }

    protected void onPayload(byte[] payload) {
        parsePackets(payload);
    }

    // Reassembles length-prefixed SFTP packets from the channel data
    protected void parsePackets(byte[] payload) {
        // Each pass copies what the current state still needs. For example, a 10-byte payload
        // holding prefix 5 and six more bytes fills the prefix, then five body bytes complete and
        // dispatch the packet. The last byte starts the next prefix, which a later call completes.
        int remaining = payload.length;
        int copied = 0;
        int avail = 0;
        while (remaining > 0) {
            switch (receiveState) {
                case 0:
                    avail = Math.min(remaining, 4 - headerFill);
                    copied += copyBytes(payload, copied, headerBuffer, headerFill, avail);
                    headerFill += avail;
                    remaining -= avail;
                    // A split prefix leaves headerFill below 4. The loop ends when the payload
                    // runs out, and the rest of the prefix arrives with the next call.
                    if (headerFill < 4) break;
                    packetLength = StringUtil.getInt32(headerBuffer, 0);
                    // Lengths outside 1 to 262144 throw SftpException code 1105 before any buffer
                    // is allocated.
                    if (packetLength < 1 || packetLength > MAX_PACKET_LENGTH)
                        throw new SftpException(1105, "Received invalid SFTP packet length: " + packetLength + ".");
                    if (packetLength > packetBuffer.length) packetBuffer = new byte[packetLength];
                    packetFill = 0;
                    receiveState = 1;
                    break;
                default:
                    avail = Math.min(remaining, packetLength - packetFill);
                    copied += copyBytes(payload, copied, packetBuffer, packetFill, avail);
                    packetFill += avail;
                    remaining -= avail;
                    if (packetFill == packetLength) {
                        NtlmWriter p = new NtlmWriter(packetBuffer, 0, packetLength);
                        // Skips the type byte so handlers start reading at the request id. The
                        // type itself is read by absolute offset.
                        p.readByte();
                        // The state is reset before dispatch, so further bytes in this payload
                        // start a new prefix even if the handler throws.
                        headerFill = 0;
                        receiveState = 0;
                        handleKexMessage(p);
                    }
                    break;
            }
        }
    }

    private void registerHandle(FileHandle fh) {
        // Assigns the next counter id and stores the handle, both under lock.
        synchronized (lock) {
            fh.setId(nextHandleId());
            CollectionUtil.put(openHandles, fh.getId(), fh);
        }
    }

    private void registerHandleWithId(FileHandle fh, String id) {
        // Stores the handle under the id that openFile or its listener chose.
        synchronized (lock) {
            fh.setId(id);
            CollectionUtil.put(openHandles, fh.getId(), fh);
        }
    }

    protected FileHandle findHandle(String handle) {
        return (FileHandle) CollectionUtil.get(openHandles, handle);
    }

    public boolean closeHandleByPath(String path) {
        // Closes the first handle whose local path equals path and reports whether the close
        // succeeded. It returns false when no handle matches, and the handle stays in openHandles.
        KeyEnumerator keys = CollectionUtil.keys(openHandles);
        while (keys.hasNext()) {
            Object key = keys.next();
            FileHandle fh = (FileHandle) CollectionUtil.get(openHandles, key);
            if (fh.getLocalPath().equals(path)) {
                try { fh.close(); return true; }
                catch (Exception ex) { return false; }
            }
        }
        return false;
    }

    private void removeHandle(FileHandle fh) {
        openHandles.remove(fh.getId());
    }

    private void closeAllHandles() {
        // The first close that throws ends the loop, and the table is cleared in any case.
        synchronized (lock) {
            KeyEnumerator keys = CollectionUtil.keys(openHandles);
            try {
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    ((FileHandle) CollectionUtil.get(openHandles, key)).close();
                }
            } catch (Exception ex) { }
            openHandles.clear();
        }
    }

    protected String resolveLocalPath(String path) {
        // Produces the client-side form of a path, which is the form listeners see. Relative paths
        // are joined to the remote directory, and with restrictToRemoteRoot a path outside that
        // directory is replaced by the directory itself.
        if (!PacketFactory.isAbsolutePath(path))
            path = PacketFactory.combinePath(getRemoteDirectory(), path, true);
        if (restrictToRemoteRoot && PacketFactory.isOutsideRoot(path, getRemoteDirectory()))
            path = getRemoteDirectory();
        return PacketFactory.normalizePath(path);
    }

    protected String resolveHostPath(String path) {
        // Takes the same first two steps, then maps the client-side path into localRoot to get a
        // path on this machine. Callers pass either a raw client path or an already resolved one.
        if (!PacketFactory.isAbsolutePath(path))
            path = PacketFactory.combinePath(getRemoteDirectory(), path, true);
        if (restrictToRemoteRoot && PacketFactory.isOutsideRoot(path, getRemoteDirectory()))
            path = getRemoteDirectory();
        return PacketFactory.toLocalPath(getLocalRoot(), path);
    }

    @Override
    public void reportError(SftpException ex) {
        // Passes the connection id, code and message to the server's error event.
        if (server2 != null) server2.fireError(getConnectionId(), ex.getCode(), ex.getMessage());
    }

    @Override
    public void onDisconnected(int reason, String desc) {
        // Handles are closed and dropped before the base class processes the disconnect.
        closeAllHandles();
        super.onDisconnected(reason, desc);
    }

    @Override
    protected void authorize(
        String user, String serviceName, String method, String pwdOrKey,
        boolean[] okHolder, boolean[] changeReqHolder, String[] sessionIdHolder, String promptMsg
    ) {
        // The listener decides through okHolder and may fill remoteDir. On success that becomes
        // the remote directory, and the user name becomes the path prefix passed with every later
        // event. Without a server, okHolder keeps whatever the caller put in it.
        String[] remoteDir = new String[]{ "" };
        if (server2 != null) {
            server2.fireUserAuthRequest(getConnectionId(), user, serviceName, method, pwdOrKey,
                      okHolder, changeReqHolder, sessionIdHolder, remoteDir, promptMsg);
        }
        if (okHolder[0]) {
            setRemoteDirectory(remoteDir[0]);
            setPathPrefix(user);
        }
    }

    public void listDirectory(String clientPath, int flags, String[] filter, String[] handle, int[] status) {
        // The composed and resolved path is placed in handle[0] as the default result, and the
        // listener may then replace it or set status.
        String resolved = resolveLocalPath(PacketFactory.composePath(clientPath, filter));
        handle[0] = resolved;
        notifyDirectoryListing(getConnectionId(), getPathPrefix(), resolved, flags, handle, status);
    }

    @Override
    public void statFile(String path, boolean followSymlinks, int flags, FileAttributes outAttrs, int[] status) {
        String hostPath = null;
        // With followSymlinks true the path is a handle id, and the handle's stored client path is
        // used; an unknown id gives 9. With a local root the attributes are read from the host
        // file, and a failure gives 2.
        if (followSymlinks) {
            FileHandle fh = findHandle(path);
            if (fh == null) { status[0] = 9; return; }
            hostPath = fh.getPath();
        } else {
            hostPath = resolveLocalPath(path);
        }
        if (hasLocalRoot()) {
            try {
                if (!PacketFactory.readAttributes(resolveHostPath(hostPath), outAttrs, protocolVersion, preserveAttributes))
                    status[0] = 2;
            } catch (SftpException ex) {
                status[0] = 2;
                reportError(ex);
            }
        }
        // The listener may then fill in or override the attributes, ownerName and status. The type
        // bits are normalized last.
        ownerName = "";
        notifyAttributes(getConnectionId(), getPathPrefix(), hostPath, flags, outAttrs, status);
        normalizeAttributes(outAttrs);
    }

    @Override
    public void setAttributes(String path, boolean followSymlinks, FileAttributes newAttrs, int[] status) {
        String hostPath = null;
        // A handle that defers attributes only stores them and returns without events; closeHandle
        // applies them later.
        if (followSymlinks) {
            FileHandle fh = findHandle(path);
            if (fh == null) { status[0] = 9; return; }
            if (!fh.appliesAttributesNow()) { fh.setPendingAttributes(newAttrs); return; }
            hostPath = fh.getPath();
        } else {
            hostPath = resolveLocalPath(path);
        }
        // A non-zero status from the before event stops the change. The after event sees the final
        // status.
        notifyAttrEvent(getConnectionId(), getPathPrefix(), hostPath, newAttrs, true, status);
        if (status[0] != 0) return;
        applyAttributes(newAttrs, status, hostPath);
        notifyAttrEvent(getConnectionId(), getPathPrefix(), hostPath, newAttrs, false, status);
    }

    private void applyAttributes(FileAttributes attrs, int[] status, String hostPath) {
        // Nothing happens without a local root. An SftpException maps to status 2, and any other
        // failure maps to 4 and is reported with code 2003.
        if (hasLocalRoot()) {
            try {
                PacketFactory.writeAttributes(resolveHostPath(hostPath), attrs);
            } catch (SftpException ex) {
                status[0] = 2;
                reportError(ex);
            } catch (Exception ex) {
                status[0] = 4;
                String msg = ex.getMessage();
                reportError(new SftpException(2003, msg));
            }
        }
    }

    @Override
    public void createDirectory(String path, FileAttributes attrs, int[] status) {
        // The before event can veto the creation. A false result from mkdirs, for example when the
        // directory already exists, gives status 4. On success the attributes go through
        // setAttributes, which fires its own events. Other exceptions give 2 and an error reply
        // with code 2002.
        String hostPath = resolveLocalPath(path);
        notifyDirEvent(getConnectionId(), getPathPrefix(), hostPath, attrs, true, status);
        if (status[0] != 0) return;
        if (hasLocalRoot()) {
            try {
                String realPath = resolveHostPath(hostPath);
                if (!(new File(realPath)).mkdirs()) status[0] = 4;
                else setAttributes(hostPath, false, attrs, status);
            } catch (Exception ex) {
                String msg = "Could not create directory \"" + hostPath + "\": " + SftpException.describe(ex);
                status[0] = 2;
                onErrorReply(2002, msg);
            }
        }
        notifyDirEvent(getConnectionId(), getPathPrefix(), hostPath, attrs, false, status);
    }

    @Override
    public void removeDirectory(String path, int[] status) {
        // Status 22 is set when the host path is not a directory or File.delete fails, which it
        // does for a non-empty directory.
        String hostPath = resolveLocalPath(path);
        notifyPathCheck(getConnectionId(), getPathPrefix(), hostPath, true, status);
        if (status[0] != 0) return;
        if (hasLocalRoot()) {
            try {
                String realPath = resolveHostPath(hostPath);
                File f = new File(realPath);
                if (!f.isDirectory() || !f.delete()) status[0] = 22;
            } catch (SftpException ex) {
                status[0] = 2;
                reportError(ex);
            }
        }
        notifyPathCheck(getConnectionId(), getPathPrefix(), hostPath, false, status);
    }

    @Override
    public void openDirectory(String path, String[] handle, int[] status) {
        try {
            // Filters are cleared before the before event. Without a local root, the directory
            // handle is only prepared and opens nothing on disk.
            String hostPath = resolveLocalPath(path);
            setNameFilters(EMPTY_STRINGS);
            notifyPathAction(getConnectionId(), getPathPrefix(), hostPath, true, status);
            if (status[0] != 0) return;
            FileHandle fh = new FileHandle(hostPath, true);
            if (hasLocalRoot()) {
                fh.setLocalPath(resolveHostPath(hostPath));
                status[0] = fh.open(0, readOnlyOpen ? 0 : 1, null, protocolVersion);
            } else {
                fh.prepare();
            }
            // Cleared here so that only a setNameFilters call made by the after listener counts.
            filterChanged = false;
            notifyPathAction(getConnectionId(), getPathPrefix(), hostPath, false, status);
            if (status[0] == 0) {
                // The listener may have supplied its own entries through setNameFilters
                if (filterChanged) { fh.setEntries(getNameFilters()); fh.prepare(); }
                // The handle gets a counter id, and the filters are reset so the next listing
                // starts empty.
                registerHandle(fh);
                setNameFilters(EMPTY_STRINGS);
                handle[0] = fh.getId();
            } else {
                fh.close();
            }
        } catch (SftpException ex) {
            // Both catch branches set status 4, keep the message in statusMessage and send an
            // error reply. Code -1 marks failures that are not SftpException.
            status[0] = 4;
            setStatusMessage(ex.getMessage());
            onErrorReply(ex.getCode(), ex.getMessage());
        } catch (Exception ex) {
            String msg = "Could not get directory listing: " + SftpException.describe(ex);
            status[0] = 4;
            setStatusMessage(msg);
            onErrorReply(-1, msg);
        }
    }

    public void updateAttributes(String handle, String[] nameHolder, FileAttributes attrs, int[] status) {
        // Advances a directory handle by one entry under lock. An unknown or non-directory handle
        // gives 9, and running out of entries gives 1. Otherwise the entry's full client path is
        // stat'ed, so listeners can adjust its attributes.
        synchronized (lock) {
            FileHandle fh = findHandle(handle);
            if (fh == null || !fh.isDirectory()) { status[0] = 9; return; }
            if (!fh.nextEntry(nameHolder, attrs, preserveAttributes)) {
                status[0] = 1;
            } else {
                String fullPath = PacketFactory.combinePath(fh.getPath(), nameHolder[0], true);
                statFile(fullPath, false, 0, attrs, status);
                normalizeAttributes(attrs);
            }
        }
    }

    @Override
    public void openFile(String path, int access, int flags, FileAttributes attrs, String[] handle, int[] status) {
        // Records whether the host file existed before opening, so the finally block deletes only
        // a file this call created.
        boolean existed = true;
        FileHandle fh = null;
        try {
            String hostPath = resolveLocalPath(path);
            notifyOpen(getConnectionId(), getPathPrefix(), hostPath, access, flags, attrs, handle, true, status);
            if (status[0] != 0) return;
            fh = new FileHandle(hostPath, false);
            if (hasLocalRoot()) {
                String realPath = resolveHostPath(hostPath);
                fh.setLocalPath(realPath);
                existed = new File(realPath).exists();
                status[0] = fh.open(access, flags, attrs, protocolVersion);
                if (status[0] == 0) {
                    // A handle id set by the before listener is kept; otherwise a counter id is
                    // taken once the open succeeds.
                    if (StringUtil.isNullOrEmpty(handle[0])) handle[0] = nextHandleId();
                    fh.setId(handle[0]);
                }
            } else {
                fh.prepare();
            }
            notifyOpen(getConnectionId(), getPathPrefix(), hostPath, access, flags, attrs, handle, false, status);
            if (status[0] == 0) {
                // With an id from the open or from a listener, the handle is stored under it.
                // Without one, as happens when there is no local root, a counter id is assigned
                // now.
                if (!StringUtil.isNullOrEmpty(handle[0])) {
                    registerHandleWithId(fh, handle[0]);
                } else {
                    registerHandle(fh);
                    handle[0] = fh.getId();
                }
            } else {
                fh.close();
            }
        } catch (SftpException ex) {
            status[0] = 4;
            setStatusMessage(ex.getMessage());
            onErrorReply(ex.getCode(), ex.getMessage());
        } catch (Exception ex) {
            String msg = "Could not open file: " + SftpException.describe(ex);
            setStatusMessage(msg);
            status[0] = 4;
            onErrorReply(-1, msg);
        } finally {
            // On failure close the handle and remove a file that this call created
            if (status[0] != 0 && fh != null) {
                try {
                    fh.close();
                    File f = new File(fh.getLocalPath());
                    if (!existed && f.exists()) f.delete();
                } catch (Exception ex) { }
            }
        }
    }

    @Override
    public void closeHandle(String handle, int[] status) {
        synchronized (lock) {
            // Closes the handle, applies any pending attributes (where errors set status), and
            // removes it from the table. The after event then gets the client path and handle id.
            FileHandle fh = findHandle(handle);
            if (fh == null) { status[0] = 9; return; }
            fh.close();
            FileAttributes attrs = fh.getPendingAttributes();
            if (attrs != null) applyAttributes(attrs, status, fh.getPath());
            removeHandle(fh);
            notifyClose(getConnectionId(), getPathPrefix(), fh.getPath(), fh.getId(), status);
        }
    }

    @Override
    public int readFile(String handle, long offset, int len, byte[] data, int[] status) {
        synchronized (lock) {
            // Reset so a listener can tell a fresh read from stale data. A real file is read at
            // offset: 0 bytes gives status 1, and otherwise fileData holds the bytes read. Virtual
            // handles read nothing here.
            fileData = EMPTY_BYTES;
            FileHandle fh = findHandle(handle);
            int bytesRead = 0;
            if (fh == null || fh.isDirectory()) { status[0] = 9; return 0; }
            if (!fh.isVirtual()) {
                if (!fh.isReadable()) { status[0] = 9; return 0; }
                try {
                    bytesRead = fh.read(data, offset);
                    if (bytesRead == 0) {
                        status[0] = 1;
                    } else {
                        fileData = (bytesRead == data.length) ? data : StringUtil.subArray(data, 0, bytesRead);
                    }
                } catch (IOException ex) {
                    String msg = "Can't read from file \"" + fh.getPath() + "\": " + SftpException.describe(ex);
                    onErrorReply(305, msg);
                    status[0] = 4;
                }
            }
            byte[] original = fileData;
            notifyRead(getConnectionId(), getPathPrefix(), handle, offset, len, status);
            // The listener may have replaced the data through setFileData
            if (original != fileData) {
                // A replacement is detected by reference and copied in, truncated to the buffer. A
                // listener giving 10 bytes into a 4096-byte buffer returns 10, and one giving 5000
                // bytes returns 4096.
                bytesRead = Math.min(fileData.length, data.length);
                System.arraycopy(fileData, 0, data, 0, bytesRead);
            }
            return bytesRead;
        }
    }

    @Override
    public void writeFile(String handle, byte[] data, long offset, int[] status) {
        synchronized (lock) {
            // Exposes the incoming data to listeners. Real handles need to be writable and to pass
            // the before event; virtual handles skip both, and only the after event fires.
            fileData = data;
            FileHandle fh = findHandle(handle);
            if (fh == null || fh.isDirectory()) { status[0] = 9; return; }
            if (!fh.isVirtual()) {
                if (!fh.isWritable()) { status[0] = 9; return; }
                notifyWrite(getConnectionId(), getPathPrefix(), handle, offset, true, status);
                if (status[0] != 0) return;
                try {
                    fh.write(data, offset);
                } catch (IOException ex) {
                    String msg = "Can't write to file \"" + fh.getPath() + "\": " + SftpException.describe(ex);
                    onErrorReply(304, msg);
                    status[0] = 4;
                    setStatusMessage(msg);
                }
            }
            notifyWrite(getConnectionId(), getPathPrefix(), handle, offset, false, status);
        }
    }

    @Override
    public void renameFile(String srcPath, String dstPath, int flags, int[] status) {
        // With a local root, the before event gets host paths while the after event gets client
        // paths. Without one, only the after event fires. A false result from renameTo gives
        // status 4 and a message.
        String srcClient = resolveLocalPath(srcPath);
        String dstClient = resolveLocalPath(dstPath);
        if (hasLocalRoot()) {
            try {
                String srcFull = resolveHostPath(srcClient);
                String dstFull = resolveHostPath(dstClient);
                notifyCopy(getConnectionId(), getPathPrefix(), srcFull, dstFull, flags, true, status);
                if (status[0] != 0) return;
                if (!(new File(srcFull)).renameTo(new File(dstFull))) {
                    status[0] = 4;
                    setStatusMessage("Cannot rename file \"" + srcClient + "\" to \"" + dstClient + "\".");
                }
            } catch (SftpException ex) {
                status[0] = 2;
                reportError(ex);
            }
        }
        notifyCopy(getConnectionId(), getPathPrefix(), srcClient, dstClient, flags, false, status);
    }

    @Override
    public void removeFile(String path, int[] status) {
        // A failed delete is retried only when retryAfterClose is set. Status 0 then requires both
        // closing a handle on that path and a successful second delete; every other failure gives
        // 4.
        String hostPath = resolveLocalPath(path);
        notifyDelete(getConnectionId(), getPathPrefix(), hostPath, true, status);
        if (status[0] != 0) return;
        if (hasLocalRoot()) {
            try {
                String localLockPath = resolveHostPath(hostPath);
                File f = new File(localLockPath);
                if (!f.delete()) {
                    if (retryAfterClose) {
                        if (closeHandleByPath(localLockPath) && f.delete())
                            status[0] = 0;
                        else
                            status[0] = 4;
                    } else {
                        status[0] = 4;
                    }
                }
            } catch (SftpException ex) {
                status[0] = 4;
                setStatusMessage(ex.getMessage());
                reportError(ex);
            }
        }
        notifyDelete(getConnectionId(), getPathPrefix(), hostPath, false, status);
    }

    /**
     * Each notify method passes the connection id, the user path prefix and the status holder to
     * the matching server event when a server is attached. Without a server, status keeps its
     * value.
     */
    protected void notifyDirectoryListing(String app, String prefix, String path, int flags, String[] outNames, int[] status) {
        if (server2 != null) server2.fireDirectoryListing(app, prefix, path, flags, outNames, status);
    }
    protected void notifyAttributes(String app, String prefix, String path, int flags, FileAttributes outAttrs, int[] status) {
        if (server2 != null) server2.fireGetAttributes(app, prefix, path, flags, outAttrs, status);
    }
    protected void notifyAttrEvent(String app, String prefix, String path, FileAttributes attrs, boolean before, int[] status) {
        if (server2 != null) server2.fireSetAttributes(app, prefix, path, attrs, before, status);
    }
    protected void notifyDirEvent(String app, String prefix, String path, FileAttributes attrs, boolean before, int[] status) {
        if (server2 != null) server2.fireCreateDirectory(app, prefix, path, attrs, before, status);
    }
    protected void notifyPathCheck(String app, String prefix, String path, boolean before, int[] status) {
        if (server2 != null) server2.fireRemoveDirectory(app, prefix, path, before, status);
    }
    protected void notifyPathAction(String app, String prefix, String path, boolean before, int[] status) {
        if (server2 != null) server2.fireOpenDirectory(app, prefix, path, before, status);
    }
    protected void notifyOpen(String app, String prefix, String path, int access, int flags, FileAttributes attrs, String[] handle, boolean before, int[] status) {
        if (server2 != null) server2.fireOpenFile(app, prefix, path, access, flags, attrs, handle, before, status);
    }
    protected void notifyClose(String app, String prefix, String hostPath, String path, int[] status) {
        if (server2 != null) server2.fireCloseFile(app, prefix, hostPath, path, status);
    }
    protected void notifyRead(String app, String prefix, String path, long offset, int len, int[] status) {
        if (server2 != null) server2.fireReadFile(app, prefix, path, offset, len, status);
    }
    protected void notifyWrite(String app, String prefix, String path, long offset, boolean before, int[] status) {
        if (server2 != null) server2.fireWriteFile(app, prefix, path, offset, before, status);
    }
    protected void notifyCopy(String app, String prefix, String srcPath, String dstPath, int flags, boolean before, int[] status) {
        if (server2 != null) server2.fireRenameFile(app, prefix, srcPath, dstPath, flags, before, status);
    }
    protected void notifyDelete(String app, String prefix, String path, boolean before, int[] status) {
        if (server2 != null) server2.fireRemoveFile(app, prefix, path, before, status);
    }
}
