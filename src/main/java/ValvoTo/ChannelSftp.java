/*
 * Runs the SFTP protocol over an SSH channel in one of two roles, chosen when the channel is bound
 * to its session. As a client, each public operation copies the channel's settings into an
 * SftpRequest and queues it. processPending then advances every queued request's state machine,
 * sends packets through sendPacket and matches replies by request id; synchronous callers loop in
 * waitForRequest until the request reaches state 99. processInput cuts incoming channel data into
 * SFTP packets and queues them in pendingPackets. When the session implements SftpCallbacks,
 * drainPackets reads each packet as a server request, calls the matching callback and writes the
 * reply. Block transfers keep remote handles in a time-limited cache whose evicted entries are
 * closed by internal close requests, and all queue access is guarded by the lock shared with the
 * session.
 */
package ValvoTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SFTP channel: runs client-side requests as resumable state machines and,
 * when attached to a server-side session, dispatches incoming requests to the callbacks.
 */
public class ChannelSftp extends ChannelBase {
    /**
     * True for the client role: sendPacket numbers outgoing requests and processInput leaves
     * finished packets for processPending. False when the session supplies SftpCallbacks, which
     * makes processInput serve each packet at once through drainPackets.
     */
    private boolean sessionMode = true;
    /**
     * Copied into every request. Downloads refuse an existing local file without it and otherwise
     * append to it; the value is also passed to PacketFactory.openPacket.
     */
    private boolean overwrite = false;
    /**
     * Copied into requests and passed to PacketFactory.rootPrefix and joinPath whenever paths are
     * built or tested.
     */
    private boolean recursive = false;
    /**
     * Version agreed with the server in startSubsystem, 0 before that. It selects the optional
     * packet fields (STAT flags from 4, server status text above 2, READLINK from 3) and the
     * attribute layout.
     */
    private int serverVersion = 0;
    /**
     * Highest version offered in the INIT packet. In the client role the server's answer is capped
     * to it, and in the server role it caps the version a client asks for.
     */
    private int maxVersion = 3;
    /**
     * Copied into each request. A value of 1 makes downloads pass received data through
     * PacketFactory.writeConverted when needsNewlineConversion calls for it; uploads hand the
     * value to writePacket.
     */
    private int copyMode = 0;
    /**
     * Chunk size for reads and writes, held within 4096..131072 by setBufferSize.
     */
    private int bufferSize = 0;
    /**
     * Byte values handed, together with newlineBytes, to the newline conversion used by transfers;
     * the text setter and getter go through StringUtil.parseBytes and formatBytes.
     */
    private byte[] pathEncoding = Bytes.defaultPathEncoding;
    private byte[] newlineBytes = Bytes.defaultNewline;
    /**
     * Keeps a second processPending pass from starting while one runs; tested and set under the
     * lock.
     */
    private boolean running = false;
    /**
     * Last request id handed out by sendPacket. Ids start at 1 and advance only in the client
     * role.
     */
    private int requestCounter = 0;
    /**
     * Queued SftpRequest objects. enqueueRequest inserts at index 0, so the oldest request sits at
     * the end, and processPending walks from the end to serve it first.
     */
    private Vector pendingRequests = new Vector();
    /**
     * Reassembled incoming packets in arrival order, consumed from index 0 by processPending,
     * drainPackets and startSubsystem.
     */
    private Vector pendingPackets = new Vector();
    /**
     * Monitor shared with the session. It stays null until the session constructor or connect
     * supplies it, and every synchronized block in this class needs it set.
     */
    private Object lock = null;
    /**
     * Milliseconds a cached handle lives after it was last put or looked up.
     */
    private int cacheTimeout = 5000;
    /**
     * Time before which evictExpired skips its scan, unless the cache holds 500 or more entries.
     */
    private long cacheExpiry = 0;
    /**
     * Remote handles of block transfers, keyed by a name followed by the text of a boolean flag:
     * '/data/a.bin' with true gives the key '/data/a.bintrue'. Values are CacheEntry2 objects
     * carrying the handle and its expiry.
     */
    private Hashtable cache = new Hashtable();
    /**
     * Reassembly state for processInput. State 0 collects the 4-byte length prefix into lengthBuf,
     * and state 1 collects packetLength body bytes into packetBuf. The fill counters carry partial
     * progress from one call to the next.
     */
    private int readState = 0;
    private byte[] lengthBuf = null;
    private int lengthFilled = 0;
    private int packetLength = 0;
    private byte[] packetBuf = null;
    private int packetFilled = 0;
    /**
     * Re-entry guard for drainPackets.
     */
    private boolean processing = false;
    /**
     * Version agreed with a client by handleVersion in the server role. It decides which optional
     * request fields the handlers read and which attribute layout they write.
     */
    private int protocolVersion;
    /**
     * Language tag appended to every STATUS reply built by sendStatus.
     */
    private String languageTag = "";
    /**
     * Server-role handlers. When this is null, each handler skips the call and replies with the
     * initial status 0.
     */
    private SftpCallbacks callbacks = null;
    /**
     * Receives progress, error and completion events. The request state machines call it without a
     * null check, so the session constructor or connect must have set it before any request runs.
     */
    private SftpReporter reporter = null;
    /**
     * When copied into an upload, empty reads from the input are retried until a deadline built
     * from chunkCount passes. Progress percent is then reported as -1, and finishing depends on
     * that deadline rather than on the file size.
     */
    private boolean compressed = false;
    /**
     * Copied into requests. Downloads copy the remote modify time to the local file, and uploads
     * send a SETSTAT built from the local file's time after the handle is closed.
     */
    private boolean preserveTimes = false;
    /**
     * Makes attribute queries and downloads send packet type 7 instead of 17.
     */
    private boolean useStat = false;
    /**
     * When set, connect and changeDirectory send the working directory to the server for
     * canonicalization.
     */
    private boolean resolvePaths = true;
    /**
     * Passed to GlobMatcher when directory entries are filtered.
     */
    private boolean strictCheck = true;
    /**
     * Copied into requests. processCanonicalize appends it as an extra byte only when it is 2 or
     * 3.
     */
    private int resolveMode = 1;
    /**
     * Passed to DateFormatter.plusSeconds to build the deadline that compressed uploads wait on.
     */
    private int chunkCount = 1;
    /**
     * Largest number of read or write packets a download or upload keeps outstanding at once.
     */
    private int windowSize = 8;
    /**
     * Byte offset where the next download or upload starts. processDownload and processUpload
     * reset it to 0 once used, so it affects a single transfer.
     */
    private long startOffset = 0;
    /**
     * When positive, a download stops once this many bytes have been received, trimming the last
     * chunk to fit.
     */
    private long limitBytes = 0;
    /**
     * Filled by processStatvfs; this field and totalBytes are set to 0 when a query attempt fails.
     */
    private long availableBytes = 0;
    private long totalBytes = 0;
    /**
     * Working directory copied into each request as its directory; '.' after the session-less
     * constructor.
     */
    private String currentDir = "";
    /**
     * Remote name copied into each request as its file name. Directory listings also use it as the
     * filter pattern.
     */
    private String remoteTarget = "";
    private String localFile = "";
    private String globPattern = "";
    private String dateFormat = "";
    private String execCommand = "";
    /**
     * Returned by getFileAttributes instead of a round trip when non-null; cleared whenever the
     * remote target changes.
     */
    private FileAttributes cachedAttrs = null;
    /**
     * Caller streams copied into each new request. When set they take the place of localFile, and
     * reporter.shouldCloseStream decides whether the request closes them at the end.
     */
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Attributes of the directory entry being reported. They are set only while onDirEntry runs,
     * so the reporter can read them through getCurrentAttrs during that call.
     */
    private FileAttributes currentAttrs = null;
    /**
     * The single directory handle opened by openDirectory and closed by closeOpenedHandle; a
     * second openDirectory replaces it.
     */
    private byte[] handleBytes = null;
    /**
     * Minimum spacing in milliseconds between full cache scans by evictExpired.
     */
    private int cacheRefreshMs = 2000;
    /**
     * Upper bound on an incoming packet length (262144), unless packetBuf is already larger. In
     * the server role it also caps the read size a client may request.
     */
    private static final int MAX_PACKET_LENGTH = 256 * 1024;

    /**
     * Creates a channel with no session and no lock. The role is fixed to client, the working
     * directory starts as '.', and setBufferSize allocates the reassembly buffer.
     */
    ChannelSftp(String name) {
        super(name);
        this.pendingRequests.clear();
        this.pendingPackets.clear();
        this.cache.clear();
        this.active = true;
        this.lengthBuf = new byte[4];
        setBufferSize(32768);
        this.sessionMode = true;
        this.currentDir = ".";
    }

    /**
     * Binds to a session. The session's lock becomes the shared monitor, and the interfaces the
     * session implements decide the role and which of reporter and callbacks get set.
     */
    ChannelSftp(SshSession session, String name, String id) {
        super(session, name, id);
        this.pendingRequests.clear();
        this.pendingPackets.clear();
        this.cache.clear();
        this.active = true;
        this.lengthBuf = new byte[4];
        this.lock = session.lock;
        // A session implementing SftpCallbacks turns this channel into the server side.
        this.sessionMode = !(session instanceof SftpCallbacks);
        if (session instanceof SftpReporter) {
            this.reporter = (SftpReporter) session;
        }
        if (session instanceof SftpCallbacks) {
            this.callbacks = (SftpCallbacks) session;
        }
    }

    public void setOverwrite(boolean overwriteValue) {
        this.overwrite = overwriteValue;
    }

    public void setRecursive(boolean recursiveValue) {
        this.recursive = recursiveValue;
    }

    public void setMaxVersion(int version) {
        this.maxVersion = version;
    }

    public void setCopyMode(int value) {
        this.copyMode = value;
    }

    /**
     * Received packets have the type byte at offset 0 and the request id at offset 1, because
     * processInput strips the 4-byte length prefix.
     */
    protected byte getPacketType(NtlmWriter packet) {
        return packet.getByteAt(0);
    }

    /**
     * Clamps the chunk size: 1000 becomes 4096 and 200000 becomes 131072. It then allocates a new
     * reassembly buffer with 256 bytes of headroom, never below 32768, so 131072 gives 131328.
     * Calling it while a packet is half assembled discards the body bytes collected so far.
     */
    public void setBufferSize(int value) {
        this.bufferSize = Math.max(4096, Math.min(value, 131072));
        this.packetBuf = new byte[Math.max(this.bufferSize + 256, 32768)];
    }

    public void setPathEncoding(byte[] value) {
        this.pathEncoding = value;
    }

    public void setPathEncodingText(String value) {
        // The text form is turned into bytes by StringUtil.parseBytes; getPathEncoding converts
        // back with formatBytes.
        this.pathEncoding = StringUtil.parseBytes(value);
    }

    public void setNewline(byte[] value) {
        this.newlineBytes = value;
    }

    public void setNewlineText(String value) {
        this.newlineBytes = StringUtil.parseBytes(value);
    }

    public void setCurrentDir(String directory) {
        this.currentDir = directory;
    }

    /**
     * Changing the target drops cachedAttrs, so the next getFileAttributes asks the server again.
     */
    public void setRemoteTarget(String value) {
        this.remoteTarget = value;
        this.cachedAttrs = null;
    }

    public void setExecCommand(String value) {
        this.execCommand = value;
    }

    public void setCompressed(boolean value) {
        this.compressed = value;
    }

    public void setPreserveTimes(boolean value) {
        this.preserveTimes = value;
    }

    public void setUseStat(boolean value) {
        this.useStat = value;
    }

    public void setResolvePaths(boolean value) {
        this.resolvePaths = value;
    }

    public void setStrictCheck(boolean value) {
        this.strictCheck = value;
    }

    public void setGlobPattern(String value) {
        this.globPattern = value;
    }

    public void setDateFormat(String value) {
        this.dateFormat = value;
    }

    public void setWindowSize(int value) {
        this.windowSize = value;
    }

    public void setLimitBytes(long value) {
        this.limitBytes = value;
    }

    public void setChunkCount(int value) {
        this.chunkCount = value;
    }

    public void setCacheRefreshMs(int value) {
        this.cacheRefreshMs = value;
    }

    public boolean isRecursive() {
        return this.recursive;
    }

    public String getCurrentDir() {
        return this.currentDir;
    }

    public String getRemoteTarget() {
        return this.remoteTarget;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    public boolean isPreserveTimes() {
        return this.preserveTimes;
    }

    public boolean isUseStat() {
        return this.useStat;
    }

    public boolean isResolvePaths() {
        return this.resolvePaths;
    }

    public boolean isStrictCheck() {
        return this.strictCheck;
    }

    public String getPathEncoding() {
        return StringUtil.formatBytes(this.pathEncoding);
    }

    public String getNewline() {
        return StringUtil.formatBytes(this.newlineBytes);
    }

    public String getGlobPattern() {
        return this.globPattern;
    }

    public String getDateFormat() {
        return this.dateFormat;
    }

    public String getExecCommand() {
        return this.execCommand;
    }

    public int getCopyMode() {
        return this.copyMode;
    }

    public int getWindowSize() {
        return this.windowSize;
    }

    public long getLimitBytes() {
        return this.limitBytes;
    }

    public long getAvailableBytes() {
        return this.availableBytes;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public int getChunkCount() {
        return this.chunkCount;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public int getMaxVersion() {
        return this.maxVersion;
    }

    public int getServerVersion() {
        return this.serverVersion;
    }

    public FileAttributes getCurrentAttrs() {
        return this.currentAttrs;
    }

    /**
     * Sends the packet reassembler back to waiting for a length prefix and reallocates the buffer
     * for the default 32768 chunk size. Queued packets and requests are left untouched.
     */
    public void reset() {
        this.readState = 0;
        this.lengthBuf = new byte[4];
        this.lengthFilled = 0;
        this.packetLength = 0;
        this.packetBuf = null;
        setBufferSize(32768);
    }

    public void clearCachedAttrs() {
        this.cachedAttrs = null;
    }

    /**
     * Appends under the shared lock; processInput uses this for every packet it completes.
     */
    public void enqueuePacket(NtlmWriter packet) {
        synchronized (this.lock) {
            this.pendingPackets.addElement(packet);
        }
    }

    /**
     * Looks up the handle under the true key first and then under the false key, removes the entry
     * that matched and queues a CLOSE for it through sendCachedBytes. With an empty cache or no
     * match, nothing is sent.
     */
    public void closeCachedHandle(String handleName) {
        if (this.cache.size() == 0) {
            return;
        }
        boolean usePathEncoding = true;
        byte[] key = cacheGet(handleName, true);
        if (key == null) {
            usePathEncoding = false;
            key = cacheGet(handleName, false);
        }
        if (key == null) {
            return;
        }
        // Rebuilds the key in the form cachePut uses: the name followed by the flag's text.
        this.cache.remove(handleName + usePathEncoding);
        synchronized (this.lock) {
            sendCachedBytes(key);
        }
    }

    /**
     * Joins directory and filename unless filename already starts with the root prefix, then
     * closes whatever cached handle is stored under that path.
     */
    public void closeCachedFile(String directory, String filename) {
        String fullPath = filename;
        if (!fullPath.startsWith(PacketFactory.rootPrefix(this.recursive, this.rootPath))) {
            fullPath = PacketFactory.joinPath(this.recursive, directory, filename);
        }
        closeCachedHandle(fullPath);
    }

    private void dropFirstPacket() {
        synchronized (this.lock) {
            this.pendingPackets.removeElementAt(0);
        }
    }

    private NtlmWriter peekPacket() {
        return (NtlmWriter) this.pendingPackets.elementAt(0);
    }

    private int packetCount() {
        return this.pendingPackets.size();
    }

    /**
     * Stores the handle with an expiry cacheTimeout milliseconds ahead, 5000 ms by default.
     */
    private void cachePut(String name, boolean flag, byte[] data) {
        CacheEntry2 entry = new CacheEntry2(data);
        entry.expiry = System.currentTimeMillis() + this.cacheTimeout;
        CollectionUtil.put(this.cache, name + flag, entry);
    }

    /**
     * A hit pushes the expiry forward by cacheTimeout, so a handle in steady use stays cached. A
     * miss returns null.
     */
    private byte[] cacheGet(String name, boolean flag) {
        CacheEntry2 entry = (CacheEntry2) CollectionUtil.get(this.cache, name + flag);
        if (entry == null) {
            return null;
        }
        entry.expiry = System.currentTimeMillis() + this.cacheTimeout;
        return entry.data;
    }

    /**
     * Returns null without scanning while the refresh time has not passed and fewer than 500
     * entries exist. Otherwise the first pass removes every entry already past its expiry. While
     * more than 500 remain, each further pass looks 500 ms further ahead, so the entries closest
     * to expiring go next. The removed handles are returned for closing, and the next full scan is
     * scheduled cacheRefreshMs later.
     */
    private Vector evictExpired() {
        if (System.currentTimeMillis() < this.cacheExpiry && this.cache.size() < 500) {
            return null;
        }
        long offset = 0;
        Vector expired = new Vector();
        do {
            KeyEnumerator en = CollectionUtil.keys(this.cache);
            while (en.hasMore()) {
                String name = (String) en.next();
                CacheEntry2 entry = (CacheEntry2) CollectionUtil.get(this.cache, name);
                // With an offset of 1000 on the third pass, an entry due within the next second
                // counts as expired.
                if (System.currentTimeMillis() + offset > entry.expiry) {
                    this.cache.remove(name);
                    expired.add(entry.data);
                }
            }
            offset += 500;
        } while (this.cache.size() > 500);
        this.cacheExpiry = System.currentTimeMillis() + this.cacheRefreshMs;
        return expired;
    }

    /**
     * Inserts at the front; see pendingRequests for why processing order stays oldest-first.
     */
    private void enqueueRequest(SftpRequest request) {
        synchronized (this.lock) {
            this.pendingRequests.add(0, request);
        }
    }

    private SftpRequest getRequest(int index) {
        return (SftpRequest) this.pendingRequests.elementAt(index);
    }

    /**
     * Vector.removeElement ignores an absent element, so waitForRequest may remove a request that
     * its state machine already removed.
     */
    private void removeRequest(SftpRequest request) {
        synchronized (this.lock) {
            this.pendingRequests.removeElement(request);
        }
    }

    private int requestCount() {
        return this.pendingRequests.size();
    }

    /**
     * Sends a CLOSE for every handle evictExpired dropped. processPending calls this once per
     * pass, with the lock held.
     */
    private void flushCacheEntries() {
        Vector expired = evictExpired();
        for (int i = 0; expired != null && i < expired.size(); i++) {
            sendCachedBytes((byte[]) expired.get(i));
        }
    }

    /**
     * Sends a CLOSE (SFTP type 4) for the given handle and tracks its reply with an internal
     * request of type 19. processPending routes that reply to processCloseOnError, which removes
     * the request; no reporter events are raised for it.
     */
    private void sendCachedBytes(byte[] data) {
        SftpRequest request = new SftpRequest();
        request.type = 19;
        NtlmWriter packet = PacketFactory.create((byte) 4);
        packet.writeBlob(data);
        request.addRequestId(sendPacket(packet));
        // State 2 records that the CLOSE is already on the wire and only its reply is awaited.
        request.state = 2;
        enqueueRequest(request);
    }

    // Reassembles length-prefixed SFTP packets from the incoming channel data.
    @Override // ValvoTo.ChannelBase
    protected void processInput(NtlmWriter packet) {
        // The first int of the incoming data is the number of payload bytes that follow. The loop
        // consumes exactly that many, possibly stopping mid-prefix or mid-body, and the next call
        // resumes from readState.
        int remaining = packet.readInt();
        int i = 0;
        while (remaining > 0) {
            switch (this.readState) {
                case 0:
                    // Reads only what is missing from the 4-byte prefix, so a prefix split across
                    // calls, for example 3 bytes and then 1, is joined correctly.
                    int read = Math.min(remaining, 4 - this.lengthFilled);
                    packet.readInto(this.lengthBuf, this.lengthFilled, read);
                    this.lengthFilled += read;
                    remaining -= read;
                    if (this.lengthFilled < 4) {
                        break;
                    } else {
                        // The prefix counts the type byte plus the body.
                        this.packetLength = StringUtil.readInt(this.lengthBuf, 0);
                        // Lengths below 1, or above max(262144, packetBuf.length), are rejected
                        // with code 1105. The counters are cleared first, so the reader starts
                        // over at a fresh prefix.
                        if (this.packetLength < 1 || this.packetLength > Math.max(MAX_PACKET_LENGTH, this.packetBuf.length)) {
                            int invalidLength = this.packetLength;
                            this.lengthFilled = 0;
                            this.packetLength = 0;
                            throw new SftpException(1105, "Received invalid SFTP packet length: " + invalidLength + ".");
                        }
                        // A valid length larger than the buffer grows it to exactly that size: a
                        // 200000-byte packet with a 32768-byte buffer gets a new 200000-byte
                        // array.
                        if (this.packetLength > this.packetBuf.length) {
                            this.packetBuf = new byte[this.packetLength];
                        }
                        this.packetFilled = 0;
                        this.readState = 1;
                        break;
                    }
                default:
                    // Copies at most what the current packet still needs; any surplus stays in
                    // remaining and becomes the next packet's prefix.
                    int read2 = Math.min(remaining, this.packetLength - this.packetFilled);
                    packet.readInto(this.packetBuf, this.packetFilled, read2);
                    this.packetFilled += read2;
                    remaining -= read2;
                    if (this.packetFilled == this.packetLength) {
                        NtlmWriter packet2 = new NtlmWriter(this.packetBuf, 0, this.packetLength);
                        // Consumes the type byte so handlers start reading at the request id; the
                        // type stays readable through getByteAt(0).
                        packet2.readByte();
                        enqueuePacket(packet2);
                        // In the server role each complete request is served before more input is
                        // read. In the client role the packet waits for processPending.
                        if (!this.sessionMode) {
                            drainPackets();
                        }
                        // Back to collecting a length prefix for the next packet.
                        this.lengthFilled = 0;
                        this.readState = 0;
                        break;
                    } else {
                        break;
                    }
            }
        }
    }

    // Server side: hands each queued request to the callbacks.
    private void drainPackets() {
        // Only one drain runs at a time. A call made while another drain is active returns at once
        // and leaves its packets to the running loop.
        synchronized (this.lock) {
            if (this.processing) {
                return;
            }
            this.processing = true;
        }
        try {
            // Each packet is removed before its handler runs, so a handler that throws never sees
            // it again; the finally block clears the guard even then.
            while (packetCount() > 0) {
                NtlmWriter pkt = peekPacket();
                dropFirstPacket();
                if (this.callbacks != null) {
                    this.callbacks.logPacket(pkt, false);
                }
                // Dispatch follows the type byte, and each handler's body shows which callback
                // serves it. Type 3 goes to handleSymlink (callbacks.openFile), 4 to handleRemove
                // (closeHandle), 11 to handleStatus (openDirectory), 13 to handleMkdir
                // (removeFile) and 14 to handleOpenDir (createDirectory).
                switch (getPacketType(pkt)) {
                    case -56:
                        handleEmpty(pkt);
                        break;
                    case 1:
                        handleVersion(pkt);
                        break;
                    case 3:
                        handleSymlink(pkt);
                        break;
                    case 4:
                        handleRemove(pkt);
                        break;
                    case 5:
                        handleRead(pkt);
                        break;
                    case 6:
                        handleWrite(pkt);
                        break;
                    case 7:
                    case 8:
                    case 17:
                        handleStatResponse(pkt);
                        break;
                    case 9:
                    case 10:
                        handleSetStat(pkt);
                        break;
                    case 11:
                        handleStatus(pkt);
                        break;
                    case 12:
                        handleIgnored(pkt);
                        break;
                    case 13:
                        handleMkdir(pkt);
                        break;
                    case 14:
                        handleOpenDir(pkt);
                        break;
                    case 15:
                        handleRmdir(pkt);
                        break;
                    case 16:
                        handleExtension(pkt);
                        break;
                    case 18:
                        handleRename(pkt);
                        break;
                    default:
                        // Other types are logged and answered with status 8 (SSH_FX_OP_UNSUPPORTED
                        // in the SFTP drafts). The reply uses the int at the current read
                        // position, which is the request id because processInput already consumed
                        // the type byte.
                        getSession().logInfo("Received unsupported SFTP packet type: " + getPacketType(pkt) + ".");
                        sendStatus(pkt.readInt(), 8);
                        break;
                }
            }
        } finally {
            synchronized (this.lock) {
                this.processing = false;
            }
        }
    }

    // Matches responses to their requests, then advances every pending request.
    @Override // ValvoTo.ChannelBase
    public void processPending() {
        // Without a session there is nothing to drive, so queued requests simply wait.
        if (getSession() == null) {
            return;
        }
        boolean lockAcquired;
        synchronized (this.lock) {
            // A pass that is already running is not duplicated. This call waits on the lock
            // through CollectionUtil.waitFor with 20 and returns, so a caller looping in
            // waitForRequest just tries again.
            if (this.running) {
                CollectionUtil.waitFor(this.lock, 20);
                return;
            }
            this.running = true;
            lockAcquired = true;
        }
        try {
            // First phase: hand each queued reply to the request whose id list contains the id at
            // offset 1. A reply that matches no request is dropped.
            while (packetCount() > 0) {
                NtlmWriter packet = peekPacket();
                dropFirstPacket();
                int reqId = packet.getIntAt(1);
                for (int i = 0; i < requestCount(); i++) {
                    SftpRequest request = getRequest(i);
                    if (request.hasRequestId(reqId)) {
                        request.addResponse(packet);
                        // Replies to the internal close requests made by sendCachedBytes are
                        // consumed immediately, because no state machine below handles type 19.
                        if (request.type == 19) {
                            processCloseOnError(request);
                        }
                        break;
                    }
                }
            }
            synchronized (this.lock) {
                // Second phase, under the lock: every queued request gets one call to its state
                // machine. Walking from the end serves the oldest first, and a request that
                // removes itself does not make the walk skip another one.
                for (int i2 = requestCount() - 1; i2 >= 0; i2--) {
                    SftpRequest request2 = getRequest(i2);
                    // An error recorded on the channel is copied into every request, so each
                    // machine that tests request.error finishes with it. The channel error is
                    // cleared after the walk.
                    if (this.pendingError != null) {
                        request2.error = this.pendingError;
                    }
                    // Types 17 and 18 are block reads and writes. When they return false because a
                    // reply is still outstanding, the pass ends with a short wait on the lock
                    // instead of returning at once.
                    switch (request2.type) {
                        case 3:
                            processDownload(request2);
                            break;
                        case 4:
                        case 5:
                            processUpload(request2);
                            break;
                        case 6:
                            processRemove(request2);
                            break;
                        case 7:
                            processRename(request2);
                            break;
                        case 8:
                            processList(request2);
                            break;
                        case 9:
                            processMkdir(request2);
                            break;
                        case 10:
                            processRmdir(request2);
                            break;
                        case 12:
                            processSetAttrs(request2);
                            break;
                        case 13:
                            processGetAttrs(request2);
                            break;
                        case 14:
                            processOpenFile(request2);
                            break;
                        case 16:
                            processStatvfs(request2);
                            break;
                        case 17:
                            if (!processGetBlocks(request2)) {
                                lockAcquired = false;
                                break;
                            } else {
                                break;
                            }
                        case 18:
                            if (!processPutBlocks(request2)) {
                                lockAcquired = false;
                                break;
                            } else {
                                break;
                            }
                        case 20:
                            processStat(request2);
                            break;
                        case 21:
                            processReadLink(request2);
                            break;
                        case 22:
                            processCanonicalize(request2);
                            break;
                        case 23:
                            processCreateLink(request2);
                            break;
                        case 24:
                            processOpenRemote(request2);
                            break;
                        case 25:
                            processCloseHandle(request2);
                            break;
                        default:
                            break;
                    }
                }
                this.pendingError = null;
                // Evicted cached handles are closed once per pass, while the lock is still held.
                flushCacheEntries();
            }
        } finally {
            // Cleared in a finally block, so an exception from a state machine cannot keep later
            // passes from running.
            this.running = false;
        }
        // The flag is false here only when a block transfer is still waiting, and the wait keeps
        // the caller from spinning.
        if (!lockAcquired) {
            synchronized (this.lock) {
                CollectionUtil.waitFor(this.lock, 20);
            }
        }
    }

    /**
     * Builds the new working directory: null or empty means '.', and a non-empty current directory
     * is joined in front by PacketFactory.joinPath. When connected with resolvePaths set, a
     * trailing '/' is added and the server canonicalizes the result. With currentDir '/home/u/'
     * and path 'docs', the joined path gets a '/' and is replaced by the REALPATH answer. A
     * failing REALPATH throws and leaves currentDir unchanged.
     */
    public void changeDirectory(String path) {
        if (path == null || path.length() == 0) {
            path = ".";
        }
        if (!StringUtil.isEmpty(this.currentDir)) {
            path = PacketFactory.joinPath(this.recursive, this.currentDir, path);
        }
        if (getSession() != null && getSession().isConnected() && this.resolvePaths) {
            path = canonicalizePath(withTrailingSlash(path));
        }
        setCurrentDir(path);
    }

    /**
     * Only marks the request whose id matches; nothing is sent here. On the next processPending
     * pass the mark ends the request with code 1040 in processOpenFile, processRemove,
     * processRename, processSetAttrs, processMkdir, processRmdir, processList, processDownload and
     * processUpload; the other machines do not test it on entry.
     */
    public void cancel(String requestId) {
        synchronized (this.lock) {
            for (int i = requestCount() - 1; i >= 0; i--) {
                SftpRequest req = getRequest(i);
                if (requestId.equals(req.id)) {
                    req.error = new SftpException(1040, "Operation has been canceled.");
                    return;
                }
            }
        }
    }

    /**
     * Async calls return the new request's id at once, and results arrive through reporter events.
     * Sync calls block in waitForRequest, which clears the id so no completion event fires, and
     * return ''.
     */
    public String createFile(boolean async) {
        SftpRequest req = newRequest(14);
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * Opens the remote target through PacketFactory.openPacket with 14 as its mode argument and
     * closes the returned handle immediately, so the visible effect is whatever the open does to
     * the file. States: 0 sends OPEN, 2 awaits HANDLE, 7 sends CLOSE, 8 awaits its STATUS, 11
     * reports and removes. Cases fall through while replies are already queued, and 'break done'
     * yields until a later pass.
     */
    private void processOpenFile(SftpRequest request) {
        done: {
            try {
                if (request.error != null) {
                    throw request.error;
                }
                switch (request.state) {
                    case 0: {
                        String filename = request.fileName;
                        // Names that already start with the root prefix are used as they are;
                        // others are placed under the request's directory.
                        if (!request.fileName.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            filename = PacketFactory.joinPath(request.recursive, request.directory, request.fileName);
                        }
                        request.addRequestId(sendPacket(PacketFactory.openPacket(request.directory, filename, request.type, 0L, this.serverVersion, request.copyMode, request.overwrite, request.recursive, this.rootPath, getSession().getCharset())));
                        request.state = 2;
                    }
                    case 2: {
                        // No reply yet: pump the session so it can arrive, then yield.
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break done;
                        }
                        int id2 = request.firstRequestId();
                        NtlmWriter pkt2 = request.firstResponse();
                        // checkResponse leaves the read position right after the request id, so
                        // readBlob reads the handle.
                        checkResponse(pkt2, 102, 0, id2, "Open remote file");
                        request.handle = pkt2.readBlob();
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 7;
                    }
                    case 7: {
                        NtlmWriter pkt3 = PacketFactory.create((byte) 4);
                        pkt3.writeBlob(request.handle);
                        request.addRequestId(sendPacket(pkt3));
                        request.state = 8;
                        break;
                    }
                    case 8:
                        break;
                    default:
                        break done;
                }
                // Shared tail for states 7 and 8: wait for the CLOSE status, then finish.
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id3 = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id3, "Close file handle");
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                // Any failure, including a cancel mark rethrown at the top, is stored on the
                // request and reported through onError. The request then moves to state 11 and is
                // finished in this same call.
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        // State 11 is the single exit. The completion event fires only for a non-empty id, and
        // state 99 tells waitForRequest that the request is done.
        if (request.state == 11) {
            if (!StringUtil.isEmpty(request.id)) {
                int errCode = request.error == null ? 0 : request.error.getCode();
                String errMsg = request.error == null ? "" : request.error.getMessage();
                this.reporter.onFileCreated(request.id, errCode, errMsg, request.fileName, request.directory);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Same async and sync contract as createFile; removes the remote target.
     */
    public String deleteFile(boolean async) {
        SftpRequest req = newRequest(6);
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * Sends REMOVE (SFTP type 13) for the target resolved against the request directory and
     * finishes on its STATUS. Any non-zero code throws from checkResponse with a message of the
     * form 'File delete failed [code]: server text.'
     */
    private void processRemove(SftpRequest request) {
        done: {
            try {
                if (request.error != null) {
                    throw request.error;
                }
                switch (request.state) {
                    case 0: {
                        String filename = request.fileName;
                        if (!request.fileName.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            filename = PacketFactory.joinPath(request.recursive, request.directory, request.fileName);
                        }
                        NtlmWriter pkt2 = PacketFactory.create((byte) 13);
                        pkt2.writeString(filename, getSession().getCharset());
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id, "File delete");
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            int errCode = request.error == null ? 0 : request.error.getCode();
            String errMsg = request.error == null ? "" : request.error.getMessage();
            if (!StringUtil.isEmpty(request.id)) {
                this.reporter.onFileDeleted(request.id, errCode, errMsg, request.fileName, request.directory);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * target becomes the second path of the RENAME; the channel's remote target is the first.
     */
    public String renameFile(String target, boolean async) {
        SftpRequest req = newRequest(7);
        req.target = target;
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * Sends RENAME (SFTP type 18) with the request's file name joined to its directory first and
     * target second. The SFTP drafts read the first path as the existing name, so the remote
     * target is renamed to target. target is used unchanged when it already carries the root
     * prefix, while the first path is always joined.
     */
    private void processRename(SftpRequest request) {
        done: {
            try {
                if (request.error != null) {
                    throw request.error;
                }
                switch (request.state) {
                    case 0: {
                        String src = request.target;
                        if (!request.target.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            src = PacketFactory.joinPath(request.recursive, request.directory, request.target);
                        }
                        String dst = PacketFactory.joinPath(request.recursive, request.directory, request.fileName);
                        NtlmWriter pkt2 = PacketFactory.create((byte) 18);
                        pkt2.writeString(dst, getSession().getCharset());
                        pkt2.writeString(src, getSession().getCharset());
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id, "File rename");
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            int errCode = request.error == null ? 0 : request.error.getCode();
            String errMsg = request.error == null ? "" : request.error.getMessage();
            if (!StringUtil.isEmpty(request.id)) {
                this.reporter.onFileRenamed(request.id, errCode, errMsg, request.fileName, request.directory, request.target);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Async calls only queue the STAT and return false; only a sync caller receives the answer.
     */
    public boolean fileExists(boolean async) {
        SftpRequest req = newRequest(20);
        if (async) {
            return false;
        }
        waitForRequest(req);
        return req.exists;
    }

    /**
     * Sends STAT (type 17) and accepts either ATTRS or STATUS. Because status 2 is tolerated,
     * exists ends up true for ATTRS or STATUS 0 and false for STATUS 2. Any other status code
     * fails the request, and fileExists rethrows that error.
     */
    private void processStat(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0: {
                        String filename = request.fileName;
                        if (!filename.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            filename = PacketFactory.joinPath(request.recursive, request.directory, filename);
                        }
                        NtlmWriter pkt2 = PacketFactory.create((byte) 17);
                        pkt2.writeString(filename, getSession().getCharset());
                        // From version 4 STAT carries a flags word; 0 asks for no attribute
                        // fields, since only the kind of reply is used.
                        if (this.serverVersion >= 4) {
                            pkt2.writeInt(0);
                        }
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    NtlmWriter pkt3 = request.firstResponse();
                    checkResponse(pkt3, 105, 2, id, "Get file properties");
                    if (getPacketType(pkt3) != 101) {
                        request.exists = getPacketType(pkt3) == 105;
                    } else {
                        // In a STATUS packet the code follows the type byte and the 4-byte id, so
                        // it sits at offset 5.
                        request.exists = pkt3.getIntAt(5) != 2;
                    }
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Returns cachedAttrs without a round trip when it is set. Async calls return null, and their
     * parsed attributes are not exposed.
     */
    public FileAttributes getFileAttributes(boolean async) {
        if (this.cachedAttrs != null) {
            return this.cachedAttrs;
        }
        SftpRequest req = newRequest(13);
        if (async) {
            return null;
        }
        waitForRequest(req);
        return req.attributes;
    }

    /**
     * useStat picks type 7 over 17. From version 4 the flags word 65535 sets all low 16 bits, and
     * the ATTRS reply is parsed for the negotiated version.
     */
    private void processGetAttrs(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0: {
                        String filename = request.fileName;
                        if (!filename.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            filename = PacketFactory.joinPath(request.recursive, request.directory, filename);
                        }
                        NtlmWriter pkt2 = PacketFactory.create(request.useStat ? (byte) 7 : (byte) 17);
                        pkt2.writeString(filename, getSession().getCharset());
                        if (this.serverVersion >= 4) {
                            pkt2.writeInt(65535);
                        }
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    NtlmWriter pkt3 = request.firstResponse();
                    checkResponse(pkt3, 105, 0, id, "Get file properties");
                    request.attributes = new FileAttributes(pkt3, this.serverVersion);
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    public String setFileAttributes(FileAttributes attrs, boolean async) {
        SftpRequest req = newRequest(12);
        req.attributes = attrs;
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * Takes one of two routes by version. From 4: state 3 opens the channel's current remote
     * target with mode 14 and startOffset, 4 keeps the handle, 9 sends FSETSTAT (type 10), 10
     * checks it, 7 and 8 close the handle. Below 4: state 0 jumps to 9, which sends SETSTAT (type
     * 9) by path, and 10 finishes directly. Breaking out of a label runs the code after it, which
     * is how a state enters the sequence midway.
     */
    private void processSetAttrs(SftpRequest request) {
        done: {
            try {
                if (request.error != null) {
                    throw request.error;
                }
                toAwaitClose: {
                    toSendClose: {
                        toAwaitSetStat: {
                            toSendSetStat: {
                                toAwaitOpen: {
                                    switch (request.state) {
                                        case 0:
                                            if (this.serverVersion >= 4) {
                                                request.state = 3;
                                                break;
                                            }
                                            request.state = 9;
                                            break toSendSetStat;
                                        case 3:
                                            break;
                                        case 4:
                                            break toAwaitOpen;
                                        case 7:
                                            break toSendClose;
                                        case 8:
                                            break toAwaitClose;
                                        case 9:
                                            break toSendSetStat;
                                        case 10:
                                            break toAwaitSetStat;
                                        default:
                                            break done;
                                    }
                                    // Path and target come from the channel when this state runs,
                                    // not from the request's snapshot.
                                    request.addRequestId(sendPacket(PacketFactory.openPacket(this.currentDir, this.remoteTarget, 14, this.startOffset, this.serverVersion, this.copyMode, this.overwrite, this.recursive, this.rootPath, getSession().getCharset())));
                                    request.state = 4;
                                }
                                if (request.responseCount() == 0) {
                                    getSession().pump();
                                    break done;
                                }
                                int id2 = request.firstRequestId();
                                NtlmWriter pkt = request.firstResponse();
                                checkResponse(pkt, 102, 0, id2, "Open remote file");
                                request.handle = pkt.readBlob();
                                request.dropResponse();
                                request.dropRequestId();
                                request.state = 9;
                            }
                            NtlmWriter setPkt;
                            // With a handle the FSETSTAT form is used. Without one, the path is
                            // joined from the channel's current directory and target and sent in
                            // the configured path encoding.
                            if (request.handle != null) {
                                setPkt = PacketFactory.create((byte) 10);
                                setPkt.writeBlob(request.handle);
                            } else {
                                String path = PacketFactory.joinPath(this.recursive, this.currentDir, this.remoteTarget);
                                setPkt = PacketFactory.create((byte) 9);
                                setPkt.writeString(path, getPathEncodingOrDefault());
                            }
                            request.attributes.writeTo(setPkt, this.serverVersion);
                            request.addRequestId(sendPacket(setPkt));
                            request.state = 10;
                        }
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break done;
                        }
                        int id = request.firstRequestId();
                        checkResponse(request.firstResponse(), 101, 0, id, "Set file properties");
                        request.dropResponse();
                        request.dropRequestId();
                        if (request.handle != null) {
                            request.state = 7;
                        } else {
                            request.state = 11;
                            break done;
                        }
                    }
                    NtlmWriter pkt2 = PacketFactory.create((byte) 4);
                    pkt2.writeBlob(request.handle);
                    request.addRequestId(sendPacket(pkt2));
                    request.state = 8;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id3 = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id3, "Close file handle");
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            int errCode = request.error == null ? 0 : request.error.getCode();
            String errMsg = request.error == null ? "" : request.error.getMessage();
            if (!StringUtil.isEmpty(request.id)) {
                this.reporter.onAttributesSet(request.id, errCode, errMsg, request.fileName, request.directory);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    public String makeDirectory(String path, boolean async) {
        SftpRequest req = newRequest(9);
        req.path = path;
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    // Creates each missing component of the path in turn.
    private void processMkdir(SftpRequest request) {
        done: {
            try {
                if (request.error != null) {
                    throw request.error;
                }
                switch (request.state) {
                    case 0: {
                        String directory = "";
                        // An absolute path starts the walk at '/', a relative one at the request
                        // directory. The path is split on the separator, so 'a/b' under '/home/u/'
                        // probes the joined path for 'a' and then for 'a/b'.
                        if (request.path.startsWith(FileSeparator.value)) {
                            directory = "/";
                        } else {
                            directory = request.directory;
                        }
                        String[] tokens = StringUtil.split(request.path, FileSeparator.value);
                        request.path = directory;
                        for (int i = 0; i < tokens.length; i++) {
                            request.pathParts.add(tokens[i]);
                        }
                        request.state = 1;
                    }
                    case 1: {
                        // No components left means every level either existed or was created.
                        if (request.pathParts.size() == 0) {
                            request.state = 11;
                            break done;
                        }
                        request.path = PacketFactory.joinPath(request.recursive, request.path, (String) request.pathParts.get(0));
                        request.pathParts.removeElementAt(0);
                        if (!request.path.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            request.path = PacketFactory.joinPath(request.recursive, request.directory, request.path);
                        }
                        // Each level is probed with STAT (type 17); status 2 is tolerated, so a
                        // missing level is not an error.
                        NtlmWriter pkt2 = PacketFactory.create((byte) 17);
                        pkt2.writeString(request.path, getSession().getCharset());
                        if (this.serverVersion >= 4) {
                            pkt2.writeInt(0);
                        }
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                    }
                    case 2: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break done;
                        }
                        int id = request.firstRequestId();
                        NtlmWriter pkt3 = request.firstResponse();
                        checkResponse(pkt3, 105, 2, id, "Get file properties");
                        request.dropResponse();
                        request.dropRequestId();
                        if (getPacketType(pkt3) == 101) {
                            if (pkt3.getIntAt(5) != 2) {
                                request.state = 1;
                            } else {
                                request.state = 5;
                            }
                        }
                        // Only an ATTRS reply counts as an existing level and moves on to the next
                        // component. A STATUS reply leads to creating this level.
                        if (getPacketType(pkt3) == 105) {
                            request.state = 1;
                        } else {
                            request.state = 5;
                        }
                        if (request.state == 1) {
                            break done;
                        }
                    }
                    case 5: {
                        // MKDIR (type 14) with an attribute flags word of 0; when maxVersion is 4
                        // or more, an extra byte 2 follows.
                        NtlmWriter pkt4 = PacketFactory.create((byte) 14);
                        pkt4.writeString(request.path, getSession().getCharset());
                        pkt4.writeInt(0);
                        if (this.maxVersion >= 4) {
                            pkt4.writeInt8(2);
                        }
                        request.addRequestId(sendPacket(pkt4));
                        request.state = 6;
                        break;
                    }
                    case 6:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id2 = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id2, "Make directory");
                    request.dropResponse();
                    request.dropRequestId();
                    // After a successful create the walk returns to state 1 for the next
                    // component.
                    request.state = 1;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            int errCode = request.error == null ? 0 : request.error.getCode();
            String errMsg = request.error == null ? "" : request.error.getMessage();
            if (!StringUtil.isEmpty(request.id)) {
                this.reporter.onDirectoryCreated(request.id, errCode, errMsg, request.directory);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    public String removeDirectory(String path, boolean async) {
        SftpRequest req = newRequest(10);
        req.path = path;
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * Sends RMDIR (type 15). A path starting with the separator is sent as it is; other paths are
     * joined to the request directory.
     */
    private void processRmdir(SftpRequest request) {
        done: {
            try {
                if (request.error != null) {
                    throw request.error;
                }
                switch (request.state) {
                    case 0: {
                        String directory = "";
                        if (request.path.startsWith(FileSeparator.value)) {
                            directory = request.path;
                        } else {
                            directory = PacketFactory.joinPath(request.recursive, request.directory, request.path);
                        }
                        NtlmWriter pkt2 = PacketFactory.create((byte) 15);
                        pkt2.writeString(directory, getSession().getCharset());
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id, "Remove directory");
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            int errCode = request.error == null ? 0 : request.error.getCode();
            String errMsg = request.error == null ? "" : request.error.getMessage();
            if (!StringUtil.isEmpty(request.id)) {
                this.reporter.onDirectoryRemoved(request.id, errCode, errMsg, request.path, request.directory);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    public String listDirectory(boolean async) {
        SftpRequest req = newRequest(8);
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * Lists request.directory: OPENDIR (type 11) at states 3 and 4, READDIR (type 12) at states 1
     * and 2 until a STATUS arrives, then CLOSE at 7 and 8. Each READDIR batch ends with 'break
     * done', so a large directory takes one pass per batch. onTransferStart fires once the handle
     * is open, and onTransferEnd fires at the end even when the listing failed.
     */
    private void processList(SftpRequest request) {
        done: {
            try {
                if (request.error != null) {
                    throw request.error;
                }
                switch (request.state) {
                    case 0:
                        request.state = 3;
                    case 3: {
                        NtlmWriter pkt2 = PacketFactory.create((byte) 11);
                        pkt2.writeString(request.directory, getSession().getCharset());
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 4;
                    }
                    case 4: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break done;
                        }
                        int id = request.firstRequestId();
                        NtlmWriter pkt3 = request.firstResponse();
                        checkResponse(pkt3, 102, 0, id, "Open remote directory");
                        request.handle = pkt3.readBlob();
                        request.dropResponse();
                        request.dropRequestId();
                        String[] paths = {""};
                        this.reporter.onTransferStart(request.id, 1, "", request.fileName, request.directory, paths);
                        request.state = 1;
                    }
                    case 1: {
                        NtlmWriter pkt4 = PacketFactory.create((byte) 12);
                        pkt4.writeBlob(request.handle);
                        request.addRequestId(sendPacket(pkt4));
                        request.state = 2;
                    }
                    case 2: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break done;
                        }
                        int id2 = request.firstRequestId();
                        NtlmWriter pkt5 = request.firstResponse();
                        // Status 1 (end of file in the SFTP drafts) is accepted; any other
                        // non-zero status throws.
                        checkResponse(pkt5, 104, 1, id2, "Read remote directory");
                        request.dropResponse();
                        request.dropRequestId();
                        if (getPacketType(pkt5) == 104) {
                            int files = pkt5.readInt();
                            for (int i = 0; i < files; i++) {
                                // Versions 3 and below send a long name after each short name;
                                // from version 4 the short name stands in for it.
                                String filename = pkt5.readString(getSession().getCharset());
                                String longname = filename;
                                if (this.serverVersion <= 3) {
                                    longname = pkt5.readString(getSession().getCharset());
                                }
                                FileAttributes fattr = new FileAttributes(pkt5, this.serverVersion);
                                // Exposed through getCurrentAttrs only while onDirEntry runs for
                                // this entry.
                                this.currentAttrs = fattr;
                                SftpDirEntry dirEntry = new SftpDirEntry(longname, filename, fattr.isDirectory, fattr.isSymlink, fattr.size, PacketFactory.formatDate(fattr.modifyTime, request.dateFormat, "MM/dd/yyyy HH:mm:ss"));
                                // An empty or null remote target lists every entry. With
                                // globPattern set, StringUtil.tokenize splits the target using
                                // globPattern, and an entry passes if any piece matches. Without
                                // it, the whole target is one pattern; strictCheck goes to
                                // GlobMatcher either way.
                                boolean match = request.fileName == null || request.fileName.length() == 0;
                                if (!match) {
                                    if (!StringUtil.isEmpty(request.globPattern)) {
                                        String[] patterns = StringUtil.tokenize(request.fileName, request.globPattern, true);
                                        for (int p = 0; p < patterns.length && !match; p++) {
                                            match = GlobMatcher.matches(filename, patterns[p], request.strictCheck);
                                        }
                                    } else {
                                        match = GlobMatcher.matches(filename, request.fileName, request.strictCheck);
                                    }
                                }
                                if (match) {
                                    this.reporter.onDirEntry(request.id, dirEntry);
                                }
                                this.currentAttrs = null;
                            }
                            request.state = 1;
                            break done;
                        } else if (getPacketType(pkt5) == 101) {
                            request.state = 7;
                        }
                    }
                    case 7: {
                        NtlmWriter pkt6 = PacketFactory.create((byte) 4);
                        pkt6.writeBlob(request.handle);
                        request.addRequestId(sendPacket(pkt6));
                        request.state = 8;
                        break;
                    }
                    case 8:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id3 = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id3, "Close file handle");
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            int errCode = request.error == null ? 0 : request.error.getCode();
            String errMsg = request.error == null ? "" : request.error.getMessage();
            this.reporter.onTransferEnd(request.id, 1, "", request.fileName, request.directory);
            if (!StringUtil.isEmpty(request.id)) {
                this.reporter.onListComplete(request.id, errCode, errMsg, request.directory);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * The link path travels in req.directory and its target comes back in req.path. Async calls
     * return '' and drop the result.
     */
    public String readLink(String path, boolean async) {
        SftpRequest req = newRequest(21);
        req.directory = path;
        if (async) {
            return "";
        }
        waitForRequest(req);
        return req.path;
    }

    /**
     * Sends READLINK (type 19) in the configured path encoding and refuses servers below version 3
     * with code 1103. A STATUS with code 2 becomes error 1106. Otherwise the name count is skipped
     * and the first name is taken as the target.
     */
    private void processReadLink(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0: {
                        if (this.serverVersion < 3) {
                            throw new SftpException(1103, "Not supported for SFTP version " + this.serverVersion);
                        }
                        NtlmWriter pkt2 = PacketFactory.create((byte) 19);
                        pkt2.writeString(request.directory, getPathEncodingOrDefault());
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id2 = request.firstRequestId();
                    NtlmWriter pkt3 = request.firstResponse();
                    checkResponse(pkt3, 104, 2, id2, "Read link.");
                    if (pkt3.getIntAt(5) == 2) {
                        throw new SftpException(1106, "Cannot resolve symbol link \"" + request.directory + "\": link target does not exist.");
                    }
                    pkt3.readInt();
                    request.path = pkt3.readString(getPathEncodingOrDefault());
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Always synchronous. The handle is kept on the channel, not on the request, until
     * closeOpenedHandle releases it.
     */
    public void openDirectory(String path) {
        SftpRequest req = newRequest(23);
        req.directory = path;
        waitForRequest(req);
    }

    /**
     * Sends OPENDIR (type 11) for request.directory and stores the returned handle in the channel
     * field handleBytes, replacing any earlier one. Apart from onError, no events are raised.
     */
    private void processCreateLink(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0: {
                        NtlmWriter pkt2 = PacketFactory.create((byte) 11);
                        pkt2.writeString(request.directory, getPathEncodingOrDefault());
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    NtlmWriter pkt3 = request.firstResponse();
                    checkResponse(pkt3, 102, 0, id, "Open remote directory");
                    this.handleBytes = pkt3.readBlob();
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Opens the request's file with mode 3, or mode 4 when forWrite is set, and leaves the handle
     * in request.handleBytes for whoever queued the request. The handle is not closed here.
     */
    private void processOpenRemote(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0:
                        request.addRequestId(sendPacket(PacketFactory.openPacket(request.directory, request.fileName, request.forWrite ? 4 : 3, 0L, this.serverVersion, request.copyMode, request.overwrite, request.recursive, this.rootPath, getSession().getCharset())));
                        request.state = 2;
                        break;
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    NtlmWriter pkt2 = request.firstResponse();
                    checkResponse(pkt2, 102, 0, id, "Open remote file");
                    request.handleBytes = pkt2.readBlob();
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * handleBytes is cleared only after a successful close, because waitForRequest throws
     * otherwise.
     */
    public void closeOpenedHandle() {
        SftpRequest req = newRequest(25);
        req.handleBytes = this.handleBytes;
        waitForRequest(req);
        this.handleBytes = null;
    }

    /**
     * Closes any given handle, such as one that processOpenRemote left in a request.
     */
    public void closeHandle(byte[] handle) {
        SftpRequest req = newRequest(25);
        req.handleBytes = handle;
        waitForRequest(req);
    }

    /**
     * Sends CLOSE (type 4) for request.handleBytes and finishes on its STATUS; a non-zero code
     * throws from checkResponse.
     */
    private void processCloseHandle(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0: {
                        NtlmWriter pkt2 = PacketFactory.create((byte) 4);
                        pkt2.writeBlob(request.handleBytes);
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    checkResponse(request.firstResponse(), 101, 0, id, "Close Handle");
                    request.dropResponse();
                    request.dropRequestId();
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * The results land in availableBytes and totalBytes, read through their getters after a sync
     * call or once the async request has finished.
     */
    public String queryFreeSpace(boolean async) {
        SftpRequest req = newRequest(16);
        req.directory = this.currentDir;
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    // Tries the statvfs extension first, then falls back to space-available.
    private void processStatvfs(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0: {
                        // EXTENDED (type 200, -56 as a signed byte) naming the OpenSSH statvfs
                        // extension; the expected answer is EXTENDED_REPLY (201, -55).
                        NtlmWriter pkt = PacketFactory.create((byte) -56);
                        pkt.writeText("statvfs@openssh.com");
                        pkt.writeString(request.directory, getPathEncodingOrDefault());
                        request.addRequestId(sendPacket(pkt));
                        request.state = 2;
                    }
                    case 2: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break done;
                        }
                        int id = request.firstRequestId();
                        NtlmWriter pkt2 = request.firstResponse();
                        try {
                            checkResponse(pkt2, -55, 0, id, "Statvfs");
                            long ranMultiplier = 0;
                            long mult = 0;
                            long mult2 = 0;
                            // The reply holds eleven 64-bit fields. The second (fragment size),
                            // third (block count) and fourth (free blocks) are used, and the rest
                            // are read past. Fragment size 4096 with 1000 blocks, 250 of them
                            // free, gives totalBytes 4096000 and availableBytes 1024000.
                            pkt2.readLong();
                            long statvfs_frsize = pkt2.readLong();
                            long statvfs_blocks = pkt2.readLong();
                            long statvfs_bfree = pkt2.readLong();
                            pkt2.readLong();
                            pkt2.readLong();
                            pkt2.readLong();
                            pkt2.readLong();
                            pkt2.readLong();
                            pkt2.readLong();
                            pkt2.readLong();
                            this.availableBytes = statvfs_bfree * statvfs_frsize;
                            this.totalBytes = statvfs_blocks * statvfs_frsize;
                            request.state = 11;
                        } catch (SftpException sx) {
                            this.totalBytes = 0L;
                            this.availableBytes = 0L;
                            this.reporter.onWarning(sx.getCode(), sx.getMessage());
                            request.error = sx;
                        }
                        request.dropResponse();
                        request.dropRequestId();
                        if (request.error == null) {
                            request.state = 11;
                            break done;
                        }
                        request.state = 3;
                    }
                    case 3: {
                        NtlmWriter pkt3 = PacketFactory.create((byte) -56);
                        // Fallback: the space-available extension for the same directory.
                        pkt3.writeText("space-available");
                        pkt3.writeString(request.directory, getPathEncodingOrDefault());
                        request.addRequestId(sendPacket(pkt3));
                        request.state = 4;
                    }
                    case 4: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break done;
                        }
                        int id2 = request.firstRequestId();
                        NtlmWriter pkt4 = request.firstResponse();
                        try {
                            checkResponse(pkt4, -55, 0, id2, "Query avaliable space");
                            long bpu = 0;
                            long bfr = 0;
                            long ttl = 0;
                            long fre = 0;
                            // Four 64-bit values and a trailing int. The second value is preferred
                            // for available space, with the fourth used when it is 0; the first is
                            // preferred for the total, with the third used when it is 0. Values 0,
                            // 0, 8000, 3000 give total 8000 and available 3000.
                            long ril = pkt4.readLong();
                            long bsz = pkt4.readLong();
                            long bts = pkt4.readLong();
                            long bfl = pkt4.readLong();
                            pkt4.readInt();
                            this.availableBytes = bsz > 0 ? bsz : bfl;
                            this.totalBytes = ril > 0 ? ril : bts;
                            // Success clears the error left by the failed statvfs attempt.
                            request.error = null;
                        } catch (SftpException sx2) {
                            this.totalBytes = 0L;
                            this.availableBytes = 0L;
                            request.error = sx2;
                        }
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 11;
                        break;
                    }
                    case 11:
                        break;
                    default:
                        break done;
                }
                // A failed fallback surfaces here and goes through the common error path.
                if (request.error != null) {
                    throw request.error;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    public String download(boolean async) {
        SftpRequest req = newRequest(3);
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * true queues a whole-file upload (request type 4) and false an append (type 5); processUpload
     * raises the matching completion events.
     */
    public String upload(boolean upload, boolean async) {
        SftpRequest req = newRequest(upload ? 4 : 5);
        if (async) {
            return req.id;
        }
        waitForRequest(req);
        return "";
    }

    /**
     * States: 0 prepares the local side, 1 and 2 STAT the remote file for its size, 3 and 4 open
     * it for reading at startOffset, 5 issues pipelined READs, 6 consumes DATA, 7 and 8 close, 11
     * finishes. Inside the while loop 'continue' runs the newly set state in the same call. A
     * 'break' out of the switch ends this call, and the request resumes on the next processPending
     * pass.
     */
    private void processDownload(SftpRequest request) {
        try {
            if (request.error != null) {
                throw request.error;
            }
            boolean loop = true;
            while (loop) {
                switch (request.state) {
                    case 0: {
                        try {
                            request.offset = request.startOffset;
                            if (request.outputStream != null) {
                                // A caller's stream is closed at the end or left open, as
                                // shouldCloseStream decides.
                                request.ownsStream = this.reporter.shouldCloseStream();
                            } else if (request.localFile.length() > 0) {
                                File file = new File(request.localFile);
                                // Refuses an existing file unless overwrite is set or a resume
                                // offset is given (code 1108), and refuses to resume a file that
                                // does not exist (code 1107).
                                if (!request.overwrite && file.exists() && request.startOffset == 0L) {
                                    throw new SftpException(1108, "Cannot download file: LocalFile exists and Overwrite is set to false.");
                                }
                                if (request.startOffset > 0L && !file.exists()) {
                                    throw new SftpException(1107, "Cannot download file: LocalFile does not exist and StartByte > 0");
                                }
                                try {
                                    // Appends when overwrite is off or when resuming, so writing
                                    // continues after whatever the file already holds; only
                                    // overwrite with offset 0 truncates.
                                    request.outputStream = new FileOutputStream(request.localFile, !request.overwrite || request.startOffset > 0L);
                                } catch (IOException ex) {
                                    throw new SftpException(306, "Cannot create file: " + SftpException.describe(ex));
                                }
                            }
                        } catch (SftpException se) {
                            // The local stream is closed before the error propagates.
                            try {
                                request.closeStreams();
                            } catch (SftpException se1) {
                            }
                            throw se;
                        }
                        String[] paths = {""};
                        this.reporter.onTransferStart(request.id, 1, request.localFile, request.fileName, request.directory, paths);
                        // The channel's startOffset is used once; later requests start from 0
                        // unless it is set again.
                        this.startOffset = 0L;
                        request.state = 1;
                    }
                    case 1: {
                        String filename = request.fileName;
                        if (!filename.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            filename = PacketFactory.joinPath(request.recursive, request.directory, filename);
                        }
                        // useStat picks type 7 over 17; the size in the reply bounds the read loop
                        // below.
                        NtlmWriter pkt = PacketFactory.create(request.useStat ? (byte) 7 : (byte) 17);
                        pkt.writeString(filename, getSession().getCharset());
                        if (this.serverVersion >= 4) {
                            pkt.writeInt(65535);
                        }
                        request.addRequestId(sendPacket(pkt));
                        request.state = 2;
                    }
                    case 2: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break;
                        }
                        int id2 = request.firstRequestId();
                        NtlmWriter pkt2 = request.firstResponse();
                        checkResponse(pkt2, 105, 0, id2, "Get file properties");
                        request.attributes = new FileAttributes(pkt2, this.serverVersion);
                        if (request.attributes != null) {
                            request.fileSize = request.attributes.size;
                        }
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 3;
                    }
                    case 3:
                        request.addRequestId(sendPacket(PacketFactory.openPacket(request.directory, request.fileName, 3, request.startOffset, this.serverVersion, request.copyMode, request.overwrite, request.recursive, this.rootPath, getSession().getCharset())));
                        request.state = 4;
                    case 4: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break;
                        }
                        int id3 = request.firstRequestId();
                        NtlmWriter pkt3 = request.firstResponse();
                        checkResponse(pkt3, 102, 0, id3, "Open remote file");
                        request.handle = pkt3.readBlob();
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 5;
                    }
                    case 5:
                        // Keeps at most windowSize reads outstanding, each min(bufferSize, bytes
                        // left). A 100000-byte file with bufferSize 32768 gets reads of 32768,
                        // 32768, 32768 and 1696, and offset reaches 100000. When the reported size
                        // is 0, one read of length 0 is sent and the loop stops.
                        while (request.pendingCount() < request.windowSize && request.offset < request.fileSize || request.fileSize == 0L) {
                            int size = (int) (request.bufferSize < request.fileSize - request.offset ? request.bufferSize : request.fileSize - request.offset);
                            int id4 = sendPacket(PacketFactory.readPacket(request.handle, request.offset, size));
                            request.offset += (long) size;
                            request.addRequestId(id4);
                            if (request.fileSize == 0L) {
                                break;
                            }
                        }
                        request.state = 6;
                    case 6:
                        if (request.responseCount() == 0) {
                            getSession().pump();
                        } else {
                            int id5 = request.firstRequestId();
                            NtlmWriter pkt4 = request.firstResponse();
                            // Status 1 is tolerated; end of file sends the request to state 7 and
                            // closes the handle.
                            checkResponse(pkt4, 103, 1, id5, "Read remote file");
                            request.dropResponse();
                            request.dropRequestId();
                            boolean[] flags = null;
                            if (pkt4.getByteAt(0) == 103) {
                                boolean eof = false;
                                byte[] buffer = pkt4.readBytes(pkt4.readInt());
                                // limitBytes caps the total: with a limit of 50000, 40000 already
                                // received and a 32768-byte chunk, only 10000 bytes are kept and
                                // the chunk is flagged as the last.
                                if (request.limitBytes > 0L && buffer.length + request.bytesReceived > request.limitBytes) {
                                    buffer = StringUtil.copyRange(buffer, 0, (int) (request.limitBytes - request.bytesReceived));
                                    eof = true;
                                }
                                request.bytesReceived += buffer.length;
                                OutputStream stream = request.outputStream;
                                if (stream != null) {
                                    try {
                                        // copyMode 1 converts line endings when
                                        // PacketFactory.needsNewlineConversion asks for it;
                                        // otherwise the bytes are written unchanged.
                                        if (request.copyMode == 1 && PacketFactory.needsNewlineConversion(request.pathEncoding, request.newlineBytes)) {
                                            PacketFactory.writeConverted(stream, buffer, request.newlineBytes, request.pathEncoding);
                                        } else {
                                            stream.write(buffer);
                                        }
                                    } catch (IOException e) {
                                        throw new SftpException(e);
                                    }
                                }
                                // Percent of fileSize received, so 25000 of 100000 gives 25; -1
                                // when the size is 0.
                                int percent = request.fileSize != 0L ? (int) ((double) request.bytesReceived / request.fileSize * 100.0) : -1;
                                // flags[0] starts as the limit flag and is handed to onProgress.
                                // Its value after that call decides whether more reads are issued
                                // once the outstanding replies are in.
                                flags = new boolean[]{eof};
                                this.reporter.onProgress(request.id, 1, request.localFile, request.fileName, request.directory, request.bytesReceived, percent, buffer, flags);
                            } else if (getPacketType(pkt4) == 101 && pkt4.getIntAt(5) == 1) {
                                request.state = 7;
                                continue;
                            }
                            // Once every outstanding read has answered, another window follows
                            // unless reading was stopped or offset reached fileSize; otherwise the
                            // handle is closed.
                            if (request.pendingCount() == 0) {
                                if (!flags[0] && request.offset != request.fileSize) {
                                    request.state = 5;
                                    continue;
                                }
                                request.state = 7;
                                continue;
                            }
                        }
                        break;
                    case 7: {
                        NtlmWriter pkt5 = PacketFactory.create((byte) 4);
                        pkt5.writeBlob(request.handle);
                        request.addRequestId(sendPacket(pkt5));
                        request.state = 8;
                    }
                    case 8: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break;
                        }
                        int id6 = request.firstRequestId();
                        checkResponse(request.firstResponse(), 101, 0, id6, "Close file handle");
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 11;
                        break;
                    }
                    default:
                        break;
                }
                loop = false;
            }
        } catch (Exception ex) {
            if (ex instanceof SftpException) {
                request.error = (SftpException) ex;
            } else {
                request.error = new SftpException(ex);
            }
            this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
            request.state = 11;
        }
        if (request.state == 11) {
            // Streams are closed before any event fires. An error with code 1103, which
            // checkResponse uses for failure statuses, also deletes the local file.
            request.closeStreams();
            if (request.error != null && request.error.getCode() == 1103) {
                new File(request.localFile).delete();
            }
            this.reporter.onTransferEnd(request.id, 1, request.localFile, request.fileName, request.directory);
            // Copies the remote modify time to the local file; applyLastModified receives it as
            // its first time argument.
            if (request.preserveTimes && request.attributes != null) {
                applyLastModified(request.localFile, request.attributes.modifyTime, request.attributes.accessTime, request.attributes.createTime);
            }
            if (!StringUtil.isEmpty(request.id)) {
                int errCode = request.error == null ? 0 : request.error.getCode();
                String errMsg = request.error == null ? "" : request.error.getMessage();
                this.reporter.onDownloadComplete(request.id, errCode, errMsg, request.localFile, request.fileName, request.directory);
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Uploads (type 4) or appends (type 5) from the local file or a caller stream. States: 0 opens
     * the local side, 1 and 2 STAT the remote file (append only), 3 and 4 open with the request
     * type as mode, 5 reads and sends WRITEs, 6 collects their replies, 7 and 8 close, 9 and 10
     * set times, 11 finishes. 'continue' re-dispatches within the call, while 'break' yields to
     * the next pass.
     */
    private void processUpload(SftpRequest request) {
        try {
            if (request.error != null) {
                throw request.error;
            }
            boolean loop = true;
            while (loop) {
                switch (request.state) {
                    case 0: {
                        long[] len = {0};
                        InputStream in = null;
                        try {
                            if (request.inputStream == null) {
                                in = LocalStreams.openInput(request.localFile, len, request.startOffset);
                            }
                        } catch (SftpException se2) {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e3) {
                                }
                            }
                            throw se2;
                        }
                        request.offset = request.startOffset;
                        // A plain upload skips the STAT and opens directly; an append first learns
                        // the remote size, which becomes the write offset.
                        if (request.type == 4) {
                            request.state = 3;
                        } else if (request.type == 5) {
                            request.state = 1;
                        }
                        try {
                            if (request.inputStream != null) {
                                try {
                                    // For a caller stream, startOffset bytes are skipped. A failed
                                    // skip is only warning 305, and the upload carries on from the
                                    // stream's current position.
                                    if (request.startOffset > 0L) {
                                        request.inputStream.skip(request.startOffset);
                                    }
                                } catch (IOException e) {
                                    this.reporter.onWarning(305, "Failed to skip '" + request.startOffset + "' bytes for upload stream.");
                                }
                                request.ownsStream = this.reporter.shouldCloseStream();
                                try {
                                    // For an upload, startOffset is added to the available() count
                                    // so percentages refer to the whole file. If available()
                                    // fails, fileSize keeps its previous value.
                                    request.fileSize = request.inputStream.available() + (request.type == 4 ? request.startOffset : 0L);
                                } catch (Exception e2) {
                                }
                            } else {
                                request.inputStream = in;
                                request.ownsStream = true;
                                // For a local file the length comes back in len[0]. An upload
                                // measures the whole file and pre-credits startOffset in
                                // bytesSent, while an append subtracts it: a 10000-byte file with
                                // startOffset 4000 gives fileSize 10000 and bytesSent 4000 for an
                                // upload, and fileSize 6000 for an append.
                                request.fileSize = len[0] - (request.type == 4 ? 0L : request.startOffset);
                            }
                            if (request.type == 4) {
                                request.bytesSent = request.startOffset;
                            }
                        } catch (SftpException se) {
                            try {
                                request.closeStreams();
                            } catch (SftpException se1) {
                            }
                            throw se;
                        }
                        String[] paths = {""};
                        this.reporter.onTransferStart(request.id, 0, request.localFile, request.fileName, request.directory, paths);
                        // State 0 always yields after onTransferStart; the next pass continues at
                        // state 1 or 3.
                        break;
                    }
                    case 1: {
                        String filename = request.fileName;
                        if (!filename.startsWith(PacketFactory.rootPrefix(request.recursive, this.rootPath))) {
                            filename = PacketFactory.joinPath(request.recursive, request.directory, request.fileName);
                        }
                        NtlmWriter pkt = PacketFactory.create((byte) 17);
                        pkt.writeString(filename, getSession().getCharset());
                        if (this.serverVersion >= 4) {
                            pkt.writeInt(65535);
                        }
                        request.addRequestId(sendPacket(pkt));
                        request.state = 2;
                    }
                    case 2: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break;
                        }
                        int id2 = request.firstRequestId();
                        NtlmWriter pkt2 = request.firstResponse();
                        // A failed STAT is ignored so an append to a file that does not exist yet
                        // still goes ahead. The attributes then stay null and the offset stays at
                        // startOffset.
                        try {
                            checkResponse(pkt2, 105, 0, id2, "Get file properties");
                            request.attributes = new FileAttributes(pkt2, this.serverVersion);
                        } catch (SftpException se3) {
                        }
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 3;
                    }
                    case 3:
                        request.addRequestId(sendPacket(PacketFactory.openPacket(request.directory, request.fileName, request.type, request.startOffset, this.serverVersion, request.copyMode, request.overwrite, request.recursive, this.rootPath, getSession().getCharset())));
                        request.state = 4;
                    case 4: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break;
                        }
                        int id3 = request.firstRequestId();
                        NtlmWriter pkt3 = request.firstResponse();
                        checkResponse(pkt3, 102, 0, id3, "Open remote file");
                        request.handle = pkt3.readBlob();
                        // For an append the write offset becomes the remote size, so with 6000
                        // bytes already on the server writing starts at 6000.
                        if (request.type == 5 && request.attributes != null) {
                            request.offset = request.attributes.size;
                        }
                        // One-shot, as in processDownload.
                        this.startOffset = 0L;
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 5;
                    }
                    case 5:
                        while (request.pendingCount() < request.windowSize) {
                            // In compressed mode a deadline is built from chunkCount before
                            // reading. Empty reads are retried until it passes, so data that
                            // reaches the stream before then is still sent.
                            if (request.compressed && request.timer == null) {
                                request.timer = new DateFormatter().plusSeconds(request.chunkCount);
                            }
                            // A fresh buffer per read; request.buffer ends up holding the latest
                            // chunk, which is what onProgress receives.
                            request.buffer = new byte[request.bufferSize];
                            try {
                                int readLen = request.inputStream.read(request.buffer, 0, request.buffer.length);
                                if (readLen > 0) {
                                    request.addRequestId(sendPacket(PacketFactory.writePacket(request.handle, request.offset, request.buffer, 0, readLen, request.copyMode, request.pathEncoding, request.newlineBytes)));
                                    request.offset += (long) readLen;
                                    request.bytesSent += (long) readLen;
                                    continue;
                                }
                                if (request.compressed && request.timer.compareWith(DateFormatter.now()) > 0) {
                                    continue;
                                }
                                // End of input: close at once if nothing is outstanding, otherwise
                                // wait for the remaining replies.
                                if (request.pendingCount() == 0) {
                                    request.state = 7;
                                } else {
                                    request.state = 6;
                                }
                            } catch (IOException e4) {
                                throw new SftpException(e4);
                            }
                            break;
                        }
                        // If the state changed inside the loop, the new state is dispatched. If
                        // the loop ended because the window filled, execution falls into state 6.
                        if (request.state != 5) {
                            continue;
                        }
                        request.state = 6;
                    case 6:
                        if (request.responseCount() == 0) {
                            getSession().pump();
                        } else {
                            int id4 = request.firstRequestId();
                            checkResponse(request.firstResponse(), 101, 0, id4, "Write remote file");
                            request.dropResponse();
                            request.dropRequestId();
                            // Percent of fileSize sent, so 6000 of 10000 gives 60; -1 when the
                            // size is 0 or in compressed mode.
                            int percent = request.fileSize != 0L && !request.compressed ? (int) ((double) request.bytesSent / request.fileSize * 100.0) : -1;
                            boolean[] flags = {false};
                            this.reporter.onProgress(request.id, 0, request.localFile, request.fileName, request.directory, request.bytesSent, percent, request.buffer, flags);
                            // Each acknowledged write restarts the compressed-mode deadline.
                            if (request.compressed) {
                                request.timer = new DateFormatter().plusSeconds(request.chunkCount);
                            }
                            if (request.pendingCount() == 0) {
                                // With no writes outstanding, reading resumes unless it was
                                // stopped through flags[0] or all fileSize bytes went out.
                                // Compressed mode always resumes reading and ends only when state
                                // 5 reaches the deadline with nothing pending.
                                if (!flags[0] && (request.bytesSent != request.fileSize || request.compressed)) {
                                    request.state = 5;
                                    continue;
                                }
                                request.state = 7;
                                continue;
                            }
                        }
                        break;
                    case 7: {
                        NtlmWriter pkt5 = PacketFactory.create((byte) 4);
                        pkt5.writeBlob(request.handle);
                        request.addRequestId(sendPacket(pkt5));
                        request.state = 8;
                    }
                    case 8: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break;
                        }
                        int id5 = request.firstRequestId();
                        NtlmWriter pkt6 = request.firstResponse();
                        checkResponse(pkt6, 101, 0, id5, "Close file handle");
                        request.dropResponse();
                        request.dropRequestId();
                        // checkResponse lets only a STATUS through here, so the request always
                        // moves to the times update or straight to the finish.
                        if (getPacketType(pkt6) == 101) {
                            if (request.preserveTimes) {
                                request.state = 9;
                                continue;
                            }
                            request.state = 11;
                            continue;
                        }
                        break;
                    }
                    case 9:
                        // buildTimesPacket supplies a SETSTAT built from the local file's
                        // modification time.
                        request.addRequestId(sendPacket(buildTimesPacket(request)));
                        request.state = 10;
                    case 10: {
                        if (request.responseCount() == 0) {
                            getSession().pump();
                            break;
                        }
                        int id6 = request.firstRequestId();
                        checkResponse(request.firstResponse(), 101, 0, id6, "Set file properties");
                        request.dropResponse();
                        request.dropRequestId();
                        request.state = 11;
                        break;
                    }
                    default:
                        break;
                }
                loop = false;
            }
        } catch (Exception ex) {
            if (ex instanceof SftpException) {
                request.error = (SftpException) ex;
            } else {
                request.error = new SftpException(ex);
            }
            this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
            request.state = 11;
        }
        if (request.state == 11) {
            request.closeStreams();
            this.reporter.onTransferEnd(request.id, 0, request.localFile, request.fileName, request.directory);
            if (!StringUtil.isEmpty(request.id)) {
                int errCode = request.error == null ? 0 : request.error.getCode();
                String errMsg = request.error == null ? "" : request.error.getMessage();
                // Appends raise onAppendComplete and uploads raise onUploadComplete.
                if (request.type == 5) {
                    this.reporter.onAppendComplete(request.id, errCode, errMsg, request.localFile, request.fileName, request.directory);
                }
                if (request.type == 4) {
                    this.reporter.onUploadComplete(request.id, errCode, errMsg, request.localFile, request.fileName, request.directory);
                }
            }
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Server role: replies with a STATUS carrying the request id at offset 5, the code,
     * PacketFactory.statusMessage text in UTF8 and languageTag. sendPacket keeps this id because
     * it numbers packets only in the client role.
     */
    private void sendStatus(int requestID, int errorCode) {
        String errMsg = PacketFactory.statusMessage(errorCode);
        NtlmWriter pkt = PacketFactory.create((byte) 101);
        pkt.setIntAt(5, (long) requestID);
        pkt.writeInt(errorCode);
        pkt.writeString(errMsg, "UTF8");
        pkt.writeText(this.languageTag);
        sendPacket(pkt);
    }

    /**
     * Answers a client's INIT. A version of 0 or less counts as 1, and the result is capped by
     * maxVersion, so a client asking for 6 against maxVersion 3 gets 3. Above version 3 the reply
     * also announces the newline extension with this channel's newline bytes.
     */
    private void handleVersion(NtlmWriter packet) {
        int version = packet.readInt();
        if (version <= 0) {
            version = 1;
        }
        this.protocolVersion = Math.min(version, this.maxVersion);
        getSession().logInfo("Negotiated SFTP protocol draft version: " + this.protocolVersion);
        NtlmWriter pkt = PacketFactory.create((byte) 2);
        pkt.writeInt(this.protocolVersion);
        if (this.protocolVersion > 3) {
            pkt.writeText("newline");
            pkt.writeText(StringUtil.bytesToString(this.newlineBytes));
        }
        sendPacket(pkt);
    }

    private void handleExtension(NtlmWriter packet) {
    }

    /**
     * Serves type 11: reads the path and asks callbacks.openDirectory for a handle string. With
     * status 0 it replies HANDLE (type 102) carrying that string; any other status goes back as a
     * STATUS.
     */
    private void handleStatus(NtlmWriter packet) {
        int requestID = packet.readInt();
        String path = packet.readString("UTF8");
        String[] paths = {""};
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.openDirectory(path, paths, status);
        }
        if (status[0] == 0) {
            NtlmWriter pkt = PacketFactory.create((byte) 102);
            pkt.setIntAt(5, (long) requestID);
            pkt.writeText(paths[0]);
            sendPacket(pkt);
            return;
        }
        sendStatus(requestID, status[0]);
    }

    private void handleIgnored(NtlmWriter packet) {
    }

    /**
     * Serves type 4: reads the handle as text and passes it to callbacks.closeHandle; the reply is
     * always a STATUS.
     */
    private void handleRemove(NtlmWriter packet) {
        int requestID = packet.readInt();
        String path = packet.readText();
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.closeHandle(path, status);
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves types 7, 8 and 17 through callbacks.statFile. The flags word is read only above
     * version 3, otherwise 65535 is assumed, and useLstat is true only for type 8. Status 0 is
     * answered with ATTRS in the negotiated layout.
     */
    private void handleStatResponse(NtlmWriter packet) {
        int requestID = packet.readInt();
        String path = packet.readString("UTF8");
        int flags = 65535;
        if (this.protocolVersion > 3) {
            flags = packet.readInt();
        }
        boolean useLstat = getPacketType(packet) == 8;
        int[] status = {0};
        FileAttributes fattr = new FileAttributes();
        if (this.callbacks != null) {
            this.callbacks.statFile(path, useLstat, flags, fattr, status);
        }
        if (status[0] == 0) {
            NtlmWriter pkt = PacketFactory.create((byte) 105);
            pkt.setIntAt(5, (long) requestID);
            fattr.writeTo(pkt, this.protocolVersion);
            sendPacket(pkt);
            return;
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves type 13 by passing the path to callbacks.removeFile.
     */
    private void handleMkdir(NtlmWriter packet) {
        int requestID = packet.readInt();
        String path = packet.readString("UTF8");
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.removeFile(path, status);
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves type 18; above version 3 a flags word follows the two paths and is passed along.
     */
    private void handleRename(NtlmWriter packet) {
        int requestID = packet.readInt();
        String oldPath = packet.readString("UTF8");
        String newPath = packet.readString("UTF8");
        int flags = 0;
        if (this.protocolVersion > 3) {
            flags = packet.readInt();
        }
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.renameFile(oldPath, newPath, flags, status);
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves type 15 through callbacks.removeDirectory.
     */
    private void handleRmdir(NtlmWriter packet) {
        int requestID = packet.readInt();
        String path = packet.readString("UTF8");
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.removeDirectory(path, status);
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves type 14: the path is followed by attributes, and both go to
     * callbacks.createDirectory.
     */
    private void handleOpenDir(NtlmWriter packet) {
        int requestID = packet.readInt();
        String path = packet.readString("UTF8");
        FileAttributes dirAttr = new FileAttributes(packet, this.protocolVersion);
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.createDirectory(path, dirAttr, status);
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves types 9 and 10. In both, the first field is read as a UTF8 string, and useLstat is
     * true only for 10.
     */
    private void handleSetStat(NtlmWriter packet) {
        int requestID = packet.readInt();
        String path = packet.readString("UTF8");
        boolean useLstat = getPacketType(packet) == 10;
        FileAttributes dirAttr = new FileAttributes(packet, this.protocolVersion);
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.setAttributes(path, useLstat, dirAttr, status);
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves type 3 through callbacks.openFile. After the path come an access word (only from
     * version 5), another int, and attributes. With status 0 the handle string from outBuffer goes
     * back in a HANDLE reply.
     */
    private void handleSymlink(NtlmWriter packet) {
        int requestID = packet.readInt();
        String linkValue = packet.readString("UTF8");
        int access = 0;
        if (this.protocolVersion >= 5) {
            access = packet.readInt();
        }
        int controlBlock2 = packet.readInt();
        FileAttributes autoCreate = new FileAttributes(packet, this.protocolVersion);
        int[] status = {0};
        String[] outBuffer = {""};
        if (this.callbacks != null) {
            this.callbacks.openFile(linkValue, access, controlBlock2, autoCreate, outBuffer, status);
        }
        if (status[0] == 0) {
            NtlmWriter pkt = PacketFactory.create((byte) 102);
            pkt.setIntAt(5, (long) requestID);
            pkt.writeText(outBuffer[0]);
            sendPacket(pkt);
            return;
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves type 5: the requested length is clamped to 0..262144, so 1000000 allocates 262144 and
     * a negative length 0. Without callbacks 0 bytes are read and an empty DATA reply goes out;
     * otherwise the reply carries the first 'read' bytes.
     */
    private void handleRead(NtlmWriter packet) {
        int requestID = packet.readInt();
        String handle = packet.readText();
        long offset = packet.readLong();
        int bufferSize = Math.max(0, Math.min(packet.readInt(), MAX_PACKET_LENGTH));
        int[] status = {0};
        byte[] buffer = new byte[bufferSize];
        int read = this.callbacks == null ? 0 : this.callbacks.readFile(handle, offset, bufferSize, buffer, status);
        if (status[0] == 0) {
            NtlmWriter pkt = PacketFactory.create((byte) 103);
            pkt.setIntAt(5, (long) requestID);
            pkt.writeBlobRange(buffer, 0, read);
            sendPacket(pkt);
            return;
        }
        sendStatus(requestID, status[0]);
    }

    /**
     * Serves type 6: handle, offset and data go to callbacks.writeFile, and its status is
     * returned.
     */
    private void handleWrite(NtlmWriter packet) {
        int requestID = packet.readInt();
        String handle = packet.readText();
        long offset = packet.readLong();
        byte[] buffer = packet.readBlob();
        int[] status = {0};
        if (this.callbacks != null) {
            this.callbacks.writeFile(handle, buffer, offset, status);
        }
        sendStatus(requestID, status[0]);
    }

    private void handleEmpty(NtlmWriter packet) {
    }

    /**
     * Writes request.buffer[0..length) to the remote file at request.offset, using a handle the
     * caller put in request.handle or opening one. Each call runs one step and returns false while
     * a reply is still awaited. No reporter events are raised, the request removes itself once all
     * bytes are acknowledged, and exceptions from checkResponse are not caught here.
     */
    private boolean processPutBlocks(SftpRequest request) {
        boolean endTransfer = true;
        switch (request.state) {
            case 0:
                if (request.handle == null) {
                    request.state = 1;
                    break;
                }
                request.state = 3;
                break;
            case 1:
                // Opens through openPacketWithFlags, passing 2 where openPacket takes the
                // overwrite flag.
                request.addRequestId(sendPacket(PacketFactory.openPacketWithFlags(request.directory, request.fileName, request.type, request.offset, this.serverVersion, this.copyMode, 2, this.recursive, this.rootPath, getSession().getCharset())));
                request.state = 2;
                break;
            case 2: {
                if (request.responseCount() == 0) {
                    endTransfer = false;
                    break;
                }
                int id = request.firstRequestId();
                boolean successful = true;
                NtlmWriter pkt = request.firstResponse();
                try {
                    checkResponse(pkt, 102, 0, id, "Open remote file");
                } catch (SftpException sx) {
                    successful = false;
                    request.retries++;
                    closeCachedFile(request.directory, request.fileName);
                    if (request.retries > 5) {
                        throw sx;
                    }
                }
                if (successful) {
                    request.retries = 0;
                    request.handle = pkt.readBlob();
                }
                request.dropResponse();
                request.dropRequestId();
                if (successful) {
                    request.state = 3;
                } else {
                    request.state = 1;
                }
                if (successful) {
                    // Cached under directory + fileName with flag false, while processGetBlocks
                    // uses true, keeping write and read handles apart.
                    cachePut(request.directory + request.fileName, false, request.handle);
                }
                break;
            }
            case 3:
                // Up to 5 writes in flight, each min(bufferSize, bytes left) taken from
                // request.buffer at bytesSent. Length 100000 with bufferSize 32768 sends 32768,
                // 32768, 32768 and 1696; bytesSent counts bytes sent, not bytes acknowledged.
                while (request.pendingCount() < 5 && request.bytesSent < request.length) {
                    try {
                        int len = request.length - (int) request.bytesSent > this.bufferSize ? this.bufferSize : request.length - (int) request.bytesSent;
                        int id2 = sendPacket(PacketFactory.writePacket(request.handle, request.offset, request.buffer, (int) request.bytesSent, len, this.copyMode, this.pathEncoding, this.newlineBytes));
                        request.offset += (long) len;
                        request.bytesSent += (long) len;
                        request.addRequestId(id2);
                    } catch (IOException e) {
                    }
                }
                request.state = 4;
                break;
            case 4: {
                if (request.responseCount() == 0) {
                    endTransfer = false;
                    break;
                }
                int id3 = request.firstRequestId();
                // If the oldest outstanding id is below the id of the first stored reply, that
                // reply does not answer it yet, so the call waits.
                if (id3 < request.firstResponse().getIntAt(1)) {
                    endTransfer = false;
                    break;
                }
                checkResponse(request.firstResponse(), 101, 0, id3, "Write remote file");
                request.dropResponse();
                request.dropRequestId();
                // After the last reply the request is done if all length bytes went out; otherwise
                // the next window is sent.
                if (request.pendingCount() == 0) {
                    if (request.bytesSent == request.length) {
                        request.state = 99;
                        removeRequest(request);
                        break;
                    }
                    request.state = 3;
                }
                break;
            }
            default:
                break;
        }
        return endTransfer;
    }

    /**
     * Reads length bytes starting at request.offset into request.buffer, mirroring
     * processPutBlocks: one step per call, false while waiting, up to 5 open retries, and the
     * handle cached under directory + fileName with flag true.
     */
    private boolean processGetBlocks(SftpRequest request) {
        boolean endTransfer = true;
        switch (request.state) {
            case 0:
                if (request.handle == null) {
                    request.state = 1;
                    break;
                }
                request.state = 3;
                break;
            case 1:
                request.addRequestId(sendPacket(PacketFactory.openPacket(request.directory, request.fileName, request.type, request.offset, this.serverVersion, this.copyMode, this.overwrite, this.recursive, this.rootPath, getSession().getCharset())));
                request.state = 2;
                break;
            case 2: {
                if (request.responseCount() == 0) {
                    endTransfer = false;
                    break;
                }
                int id = request.firstRequestId();
                boolean successful = true;
                NtlmWriter pkt = request.firstResponse();
                try {
                    checkResponse(pkt, 102, 0, id, "Open remote file");
                } catch (SftpException sx) {
                    successful = false;
                    closeCachedFile(request.directory, request.fileName);
                    request.retries++;
                    if (request.retries > 5) {
                        throw sx;
                    }
                }
                if (successful) {
                    request.retries = 0;
                    request.handle = pkt.readBlob();
                }
                request.dropResponse();
                request.dropRequestId();
                if (successful) {
                    request.state = 3;
                } else {
                    request.state = 1;
                }
                if (successful) {
                    cachePut(request.directory + request.fileName, true, request.handle);
                }
                break;
            }
            case 3:
                // Progress is measured as offset - baseOffset: with baseOffset 1000 and length
                // 50000, reads of up to bufferSize each, at most 5 at a time, are issued until
                // offset reaches 51000.
                while (request.pendingCount() < 5 && request.offset - request.baseOffset < request.length) {
                    int len = (int) (this.bufferSize < request.length + request.baseOffset - request.offset ? this.bufferSize : request.length + request.baseOffset - request.offset);
                    int id2 = sendPacket(PacketFactory.readPacket(request.handle, request.offset, len));
                    request.offset += (long) len;
                    request.addRequestId(id2);
                }
                request.state = 4;
                break;
            case 4: {
                if (request.responseCount() == 0) {
                    endTransfer = false;
                    break;
                }
                int id3 = request.firstRequestId();
                // Same ordering check as in processPutBlocks.
                if (id3 < request.firstResponse().getIntAt(1)) {
                    endTransfer = false;
                    break;
                }
                NtlmWriter pkt2 = request.firstResponse();
                checkResponse(pkt2, 103, 1, id3, "Read remote file");
                if (pkt2.getByteAt(0) == 103) {
                    int len2 = pkt2.readInt();
                    // DATA is copied into the buffer at bytesReceived, so replies must be consumed
                    // in request order for bytes to land in place. A STATUS with code 1 adds
                    // nothing.
                    pkt2.readInto(request.buffer, (int) request.bytesReceived, len2);
                    request.bytesReceived += len2;
                }
                request.dropRequestId();
                request.dropResponse();
                if (request.pendingCount() == 0) {
                    // Finishes once either all bytes arrived or all reads were issued; otherwise
                    // another window is sent.
                    if (request.bytesReceived != request.length && request.offset - request.baseOffset != request.length) {
                        request.state = 3;
                        break;
                    }
                    request.state = 99;
                    removeRequest(request);
                }
                break;
            }
            default:
                break;
        }
        return endTransfer;
    }

    /**
     * Adds '/' unless the path is empty or already ends with one, so 'docs' becomes 'docs/'.
     */
    private String withTrailingSlash(String path) {
        return (StringUtil.isEmpty(path) || path.endsWith("/")) ? path : path + "/";
    }

    /**
     * Synchronous REALPATH: the path goes in through req.directory and the resolved path comes
     * back there; failures are thrown by waitForRequest.
     */
    private String canonicalizePath(String path) {
        SftpRequest req = newRequest(22);
        req.directory = path;
        waitForRequest(req);
        return req.directory;
    }

    /**
     * Sends REALPATH (type 16). resolveMode 2 or 3 is appended as a control byte; other values
     * send only the path. A STATUS with code 2 becomes error 1106. Otherwise the first name is the
     * resolved path, and FileSeparator.value is appended when missing.
     */
    private void processCanonicalize(SftpRequest request) {
        done: {
            try {
                switch (request.state) {
                    case 0: {
                        NtlmWriter pkt2 = PacketFactory.create((byte) 16);
                        pkt2.writeString(request.directory, getSession().getCharset());
                        if (request.resolveMode == 2 || request.resolveMode == 3) {
                            pkt2.writeByte((byte) request.resolveMode);
                        }
                        request.addRequestId(sendPacket(pkt2));
                        request.state = 2;
                        break;
                    }
                    case 2:
                        break;
                    default:
                        break done;
                }
                if (request.responseCount() == 0) {
                    getSession().pump();
                } else {
                    int id = request.firstRequestId();
                    NtlmWriter pkt3 = request.firstResponse();
                    checkResponse(pkt3, 104, 2, id, "Canonicalize path");
                    request.dropResponse();
                    request.dropRequestId();
                    if (pkt3.getIntAt(5) == 2) {
                        String path = request.directory;
                        throw new SftpException(1106, "Cannot resolve path \"" + path + "\": path does not exist.");
                    }
                    pkt3.readInt();
                    request.directory = pkt3.readString(getSession().getCharset());
                    if (!request.directory.endsWith(FileSeparator.value)) {
                        request.directory += FileSeparator.value;
                    }
                    request.state = 11;
                }
            } catch (Exception ex) {
                if (ex instanceof SftpException) {
                    request.error = (SftpException) ex;
                } else {
                    request.error = new SftpException(ex);
                }
                this.reporter.onError(request.id, request.error.getCode(), request.error.getMessage(), request.localFile, request.fileName);
                request.state = 11;
            }
        }
        if (request.state == 11) {
            request.state = 99;
            removeRequest(request);
        }
    }

    /**
     * Consumes the reply to an internal CLOSE from sendCachedBytes. STATUS 0 removes the request,
     * while a failure status throws out of processPending.
     */
    private void processCloseOnError(SftpRequest request) {
        switch (request.state) {
            case 2:
                if (request.responseCount() == 0) {
                    return;
                }
                int id = request.firstRequestId();
                checkResponse(request.firstResponse(), 101, 0, id, "Close file handle");
                request.dropResponse();
                request.dropRequestId();
                removeRequest(request);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a SETSTAT (type 9) for request.fileName under the channel's current directory,
     * carrying the local file's last-modified time. On any exception warning 1100 is raised, and
     * whatever was built so far is returned.
     */
    private NtlmWriter buildTimesPacket(SftpRequest request) {
        NtlmWriter pkt = null;
        try {
            // The upload's handle is closed by now, so the times are set by path.
            String path = PacketFactory.joinPath(this.recursive, this.currentDir, request.fileName);
            pkt = PacketFactory.create((byte) 9);
            pkt.writeString(path, getSession().getCharset());
            FileAttributes fattr = new FileAttributes();
            File file = new File(request.localFile);
            fattr.setFlags(56);
            fattr.setModifyTime(file.lastModified());
            fattr.writeTo(pkt, this.serverVersion);
        } catch (Exception ex) {
            this.reporter.onWarning(1100, "Failed to set remote file times. (" + SftpException.describe(ex) + ")");
        }
        return pkt;
    }

    /**
     * Only the first time argument is used, and only when positive, so a remote time of 0 leaves
     * the local file untouched. An exception becomes warning 1100.
     */
    private void applyLastModified(String localFile, long atime, long mtime, long rights) {
        File file = new File(localFile);
        if (atime > 0) {
            try {
                file.setLastModified(atime);
            } catch (Exception ex) {
                this.reporter.onWarning(1100, "Failed to set last modified time. (file: " + localFile + ")");
            }
        }
    }

    /**
     * Waits under the lock, pumping the session, until it can send. The first 4 bytes are set to
     * the packet length minus the prefix, so a 13-byte packet gets 9. In the client role every
     * packet except INIT (type 1) gets the next request id at offset 5, and that id is returned so
     * replies can be matched; otherwise 0 is returned.
     */
    private int sendPacket(NtlmWriter packet) {
        int id;
        synchronized (this.lock) {
            while (!getSession().canSend()) {
                if (getSession() != null) {
                    getSession().pump();
                }
            }
            id = 0;
        }
        try {
            packet.setIntAt(0, (long) (packet.length() - 4));
            if (this.sessionMode && packet.getByteAt(4) != 1) {
                id = ++this.requestCounter;
                packet.setIntAt(5, (long) id);
            }
            writeData(packet.getData(), 0, packet.length());
            return id;
        } finally {
            // The packet is logged as sent even when writeData throws, and the shared lock is then
            // signalled through CollectionUtil.wake.
            if (this.sessionMode) {
                if (getSession() instanceof SessionChannel) {
                    ((SessionChannel) getSession()).logPacket(packet, true);
                } else {
                    ((SftpClient) getSession()).logPacket(packet, true);
                }
            } else if (this.callbacks != null) {
                this.callbacks.logPacket(packet, true);
            }
            synchronized (this.lock) {
                CollectionUtil.wake(this.lock);
            }
        }
    }

    /**
     * Reads the reply from its start. Except for VERSION (type 2), the id must equal pkID or error
     * 1105 is thrown. With status -1 nothing more is checked. A STATUS whose code is neither 0 nor
     * status throws 1103, using the server text above version 2 and PacketFactory.statusMessage
     * otherwise; any other type than pkType throws 1105. On return the read position is after the
     * id, or after the code for a STATUS.
     */
    private void checkResponse(NtlmWriter packet, int pkType, int status, int pkID, String details) {
        packet.rewind();
        byte type = packet.readByte();
        try {
            if (type != 2) {
                int id = packet.readInt();
                if (id != pkID) {
                    throw new SftpException(1105, details + " failed: received invalid response from server (expected response id " + pkID + "; received " + id + ").");
                }
            }
            if (status != -1) {
                if (type == 101) {
                    int code = packet.readInt();
                    if (code != 0 && code != status) {
                        String server_msg = null;
                        if (this.serverVersion > 2) {
                            server_msg = packet.readString(getSession().getCharset());
                        } else {
                            server_msg = PacketFactory.statusMessage(code);
                        }
                        String message = details + " failed [" + code + "]";
                        if (server_msg != null && server_msg.length() > 0) {
                            message = message + ": " + server_msg;
                        }
                        // Messages end with exactly one added period: 'File delete failed [3]:
                        // denied' becomes 'File delete failed [3]: denied.'.
                        if (!message.endsWith(".")) {
                            message = message + ".";
                        }
                        throw new SftpException(1103, message);
                    }
                } else if (type != pkType) {
                    throw new SftpException(1105, details + " failed: received invalid response from server (expected response type " + pkType + "; received " + type + ").");
                }
            }
            // Before returning, pumps the session until the channel's remote window is positive
            // again, so the caller's next send has room.
            while (getRemoteWindow() <= 0L) {
                if (getSession() != null) {
                    getSession().pump();
                }
            }
        } finally {
            // Logs the packet as received whether the check passed or threw.
            if (this.sessionMode) {
                if (getSession() instanceof SessionChannel) {
                    ((SessionChannel) getSession()).logPacket(packet, false);
                } else {
                    ((SftpClient) getSession()).logPacket(packet, false);
                }
            } else if (this.callbacks != null) {
                this.callbacks.logPacket(packet, false);
            }
        }
    }

    /**
     * Attaches to a client session, which becomes reporter and lock owner. The charset is set to
     * UTF8, queues and cache are emptied, and the SFTP service is started and version-negotiated.
     * With resolvePaths the working directory is then canonicalized, and a failure is rethrown
     * with the same code and the unresolved path in the message.
     */
    @Override // ValvoTo.ChannelBase
    public void connect(SessionChannel client) {
        super.connect(client);
        this.reporter = client;
        this.lock = client.lock;
        client.setCharset("UTF8");
        this.pendingRequests.clear();
        this.pendingPackets.clear();
        this.cache.clear();
        startSubsystem((SshClient) client);
        if (this.resolvePaths) {
            try {
                this.currentDir = canonicalizePath(withTrailingSlash(this.currentDir));
            } catch (SftpException sx) {
                throw new SftpException(sx.getCode(), "Could not resolve initial remote path \"" + this.currentDir + "\": " + sx.getMessage());
            }
        }
    }

    /**
     * Copies the channel's settings into a fresh request at state 0 and queues it, so later setter
     * calls do not affect it. Nothing is sent until processPending runs.
     */
    public SftpRequest newRequest(int type) {
        SftpRequest req = new SftpRequest();
        req.type = type;
        initRequest(req);
        enqueueRequest(req);
        return req;
    }

    /**
     * Drives processPending until the request reaches state 99. Clearing the id first suppresses
     * completion events, since the state machines fire them only for a non-empty id. A closed
     * channel or lost connection throws; either way the request is removed, and an error stored on
     * a finished request is rethrown.
     */
    public void waitForRequest(SftpRequest request) {
        request.id = "";
        try {
            while (request.state != 99) {
                if (isClosed()) {
                    throw new SftpException("Channel is closed.");
                }
                if (!getSession().isConnected()) {
                    throw new SftpException("Connection disconnected.");
                }
                processPending();
            }
        } catch (SftpException sx) {
            removeRequest(request);
            throw sx;
        }
        if (request.error != null) {
            removeRequest(request);
            throw request.error;
        }
    }

    /**
     * The id comes from reporter.newOperationId, so a reporter must be present before any request
     * is created.
     */
    public void initRequest(SftpRequest request) {
        request.compressed = this.compressed;
        request.strictCheck = this.strictCheck;
        request.overwrite = this.overwrite;
        request.preserveTimes = this.preserveTimes;
        request.recursive = this.recursive;
        request.useStat = this.useStat;
        request.maxVersion = this.maxVersion;
        request.bufferSize = this.bufferSize;
        request.windowSize = this.windowSize;
        request.chunkCount = this.chunkCount;
        request.copyMode = this.copyMode;
        request.limitBytes = this.limitBytes;
        request.globPattern = this.globPattern;
        request.dateFormat = this.dateFormat;
        request.localFile = this.localFile;
        request.startOffset = this.startOffset;
        request.resolveMode = this.resolveMode;
        request.directory = this.currentDir;
        request.fileName = this.remoteTarget;
        request.outputStream = this.outputStream;
        request.inputStream = this.inputStream;
        request.pathEncoding = this.pathEncoding;
        request.newlineBytes = this.newlineBytes;
        request.state = 0;
        request.id = this.reporter.newOperationId();
    }

    /**
     * Opens the channel, then starts exec with execCommand when one is set, else the sftp
     * subsystem; if that request throws, a shell is requested instead. It then sends INIT with
     * maxVersion and takes the first packet that arrives as the VERSION reply. The server's
     * version is capped at maxVersion, so 6 against 3 gives 3.
     */
    protected void startSubsystem(SshClient client) {
        ((SshSession) client).openChannel((SshChannel) this, (Object[]) null);
        try {
            if (!StringUtil.isEmpty(this.execCommand)) {
                client.startChannelService(this, "exec", this.execCommand);
            } else {
                client.startChannelService(this, "subsystem", "sftp");
            }
        } catch (SftpException sx) {
            ((SshSession) client).logInfo("Request for sftp subsystem failed; attempting fallback.");
            client.startChannelService((SshChannel) this, "shell", (String) null);
        }
        NtlmWriter pkt = PacketFactory.create((byte) 1);
        pkt.writeInt(this.maxVersion);
        int id = sendPacket(pkt);
        // Pumps until something is queued; nothing else is expected before the VERSION reply.
        while (packetCount() == 0) {
            client.pump();
        }
        NtlmWriter pkt2 = peekPacket();
        dropFirstPacket();
        checkResponse(pkt2, 2, 0, id, "FXP initialization");
        this.serverVersion = pkt2.readInt();
        this.serverVersion = Math.min(this.maxVersion, this.serverVersion);
        // Above version 3 the extension name and value pairs are scanned for 'newline', whose
        // value replaces newlineBytes; the scan stops at the first match.
        if (this.serverVersion > 3) {
            while (pkt2.position() < pkt2.length()) {
                String name = pkt2.readText();
                String data = pkt2.readText();
                if (name.equals("newline")) {
                    this.newlineBytes = StringUtil.parseBytes(data);
                    break;
                }
            }
        }
        ((SshSession) client).logInfo("Negotiated SFTP protocol draft version: " + this.serverVersion);
        // Set only after the version exchange succeeded; any check failure above throws before
        // this point.
        this.initialized = true;
    }
}
