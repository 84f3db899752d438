/*
 * Runs the SFTP protocol over an SSH session channel and offers remote file operations, directory
 * listings and single or multi-file transfers, with events sent to a listener. Public methods
 * store their arguments in fields such as remoteTarget, remoteFile and localFile, then call
 * performAction with an integer action code. performAction runs one action at a time, first
 * reconnects through action 1 when needed, and dispatches the request. It then reports any error,
 * restores the idle state and clears the target. Requests go out through sendPacket, which fills
 * in the length prefix and a fresh request id. onChannelData rebuilds whole packets from channel
 * data onto responseQueue and wakes the threads that receivePacket has waiting on syncRoot. When
 * useSftpChannel is set, most operations go to a ChannelSftp instead of this packet path.
 */
package ValvoTo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SftpClient defines the SFTP specific behavior of the component.
 * <p/>
 * SshClient creates the SSH connection and SftpClient runs the SFTP
 * subsystem over a session channel of that connection.
 */
public class SftpClient extends SshClient implements SftpReporter {
    /**
     * The negotiated sftp version.
     */
    public int negotiatedVersion = 0;
    /**
     * Highest SFTP version offered in the FXP_INIT request. Action 1 sets negotiatedVersion to the
     * smaller of this and the server's answer, and openSessionChannel passes it to the channel as
     * its maximum version.
     */
    private int protocolVersion = 3;

    /**
     * Zero for binary, one for ASCII. In ASCII mode every transfer loop rewrites line endings
     * between localEol and serverEol whenever the two byte sequences differ. Binary mode copies
     * bytes unchanged.
     */
    private int transferMode = 0;
    /**
     * Set while one thread is inside sendPacket writing to the channel. Other senders wait on
     * syncRoot until it is cleared, so the bytes of two packets never interleave on the channel.
     */
    private boolean sendingPacket = false;
    private boolean waitingForResponse = false;
    /**
     * Raised once by abortConnection and cleared at the start of each action. The transfer loops
     * stop taking new pairs and move open files to their close state when they see it, and
     * checkInterrupt turns it into error 301.
     */
    private boolean interrupted = false;
    /**
     * Status code of the last FXP_STATUS reply read by receivePacket. sendAndReceive clears it
     * before each request, so a caller that accepts a status, such as end of file or no such file,
     * reads it right after the call to tell the outcomes apart.
     */
    private int lastStatusCode = 0;
    private int lastResponseId = 0;
    /**
     * Action code of the running action, zero when idle. performAction refuses a new action while
     * it is nonzero. openRemoteFile and the transfer loops read it to tell downloads (3), uploads
     * (4) and resumed uploads (5) apart.
     */
    private int currentAction = 0;
    /**
     * Session channel opened by action 1. Every packet built in this class is written to it, and
     * receivePacket checks its remote window before returning.
     */
    private SshChannel channel = null;
    private boolean realPathEnabled = true;
    /**
     * Current remote directory. Relative names given to the actions are joined to it, and once
     * canonicalized it ends with the path separator.
     */
    private String remotePath = "";
    private String remoteFile = "";
    /**
     * Path argument for delete, touch, make directory, remove directory and change directory, and
     * the new name for a rename. performAction clears it after every action except initialization,
     * so each call must set it again.
     */
    private String remoteTarget = "";
    private String localFile = "";

    private boolean ignoreFileMaskCasing = true;

    private OutputStream localOutput = null;
    private InputStream localInput = null;
    private long startByte = 0;
    private long transferredDataLimit = 0;
    private int maxFileData = 0;
    /**
     * Collects the four-byte packet length, which can arrive split over several channel data
     * messages. lengthFilled counts how many of the four bytes have arrived.
     */
    private byte[] lengthBuf = null;
    private int lengthFilled = 0;
    private int packetLength = 0;
    /**
     * Receives the body of the packet being rebuilt. setMaxFileData sets its size, and
     * ensureDataCapacity enlarges it when a longer packet arrives. packetFilled counts its valid
     * bytes.
     */
    private byte[] dataBuffer = null;
    private int packetFilled = 0;
    /**
     * Whole reply packets in arrival order. onChannelData fills it and receivePacket takes from
     * the front. The pipelined transfer loops also peek at the request id of the front packet.
     */
    private Vector responseQueue = new Vector();
    /**
     * Zero while the length prefix is being read, one while the body is being read.
     */
    private int readState = 0;
    /**
     * sendPacket increments it for every packet except FXP_INIT, so right after a send it holds
     * that packet's id. sendAndReceive and the per-transfer request records read it to match
     * replies.
     */
    private int requestId = 0;
    /**
     * Handle of the directory opened by openDirectory, or EMPTY_HANDLE when none is open.
     * closeHandle skips the empty handle.
     */
    private byte[] remoteHandle = EMPTY_HANDLE;
    /**
     * Cached attributes of the remote file. They are set through setFileAttributes or fetched
     * lazily by getFileAttributes, and dropped when the remote file or the GetSymLinkAttrs setting
     * changes.
     */
    private FileAttributes fileAttributes = null;
    private String fileTimeFormat = "";
    /**
     * Rebuilt by every listing; a directory change also empties it.
     */
    private Vector fileList = new Vector(); // Vector of SftpDirEntry objects
    private boolean overwrite = false;
    private boolean allowBackslashInName = false;
    private boolean asyncTransfer = true;
    private boolean preserveFileTime = false;
    /**
     * Per-file limit on read or write requests in flight at once in the pipelined transfers. A
     * failed write can lower one transfer's own limit below this value.
     */
    private int maxOutstandingPackets = 8;
    private SftpListener reporter = null;
    /**
     * Server line ending bytes. Initialization replaces them when a version above 3 reports a
     * newline extension.
     */
    private byte[] serverEol = bytes.DEFAULT_SERVER_EOL;
    private byte[] localEol = bytes.DEFAULT_LOCAL_EOL;
    /**
     * When set, an upload that reads no data keeps waiting for input until its deadline passes.
     * The deadline lies realTimeUploadAgeLimit seconds after the last block, and progress
     * percentages are reported as -1.
     */
    private boolean realTimeUpload = false;
    private boolean checkInterrupt = true;
    private int realTimeUploadAgeLimit = 1;
    /**
     * Flat list of queued transfers stored as remote name then local name. Each pair takes two
     * slots, and every consumer reads index 0 as the remote name and index 1 as the local name
     * before removing both.
     */
    private Vector pendingPairs = new Vector();

    /**
     * Most transfers taken from the pair queue that run side by side in one action.
     */
    private int simultaneousTransferLimit = 5;
    /**
     * Control byte added to REALPATH requests. It is sent only when its value is 2 or 3.
     */
    private int realPathControlFlag = 1;
    private int channelTimeout = 2000;
    /**
     * File names that addEntry drops from listings, compared without regard to case.
     */
    private String[] ignoreEntries = new String[0];
    /**
     * When not empty, a listing splits remoteFile and excludeFileMask on this delimiter into
     * several masks each.
     */
    private String fileMaskDelimiter = "";
    private String excludeFileMask = "";
    private String sftpServerExec = "";
    private long freeSpace = 0;
    private long totalSpace = 0;


    /**
     * ChannelSftp created by openSessionChannel. Action 1 discards it, and when useSftpChannel is
     * set most public operations are passed to it.
     */
    private ChannelSftp sftpChannel = null;
    /**
     * When false, performAction rethrows an action's error after reporting it to the listener.
     * When true, the error is only reported and kept in lastException.
     */
    private boolean suppressErrors = false;
    private boolean symLinkAttrs = false;
    /**
     * Lets an action that needs a connection run initialization first instead of failing with
     * error 32000.
     */
    private boolean reconnectOnDemand = true;
    /**
     * Lets ensureTrailingSlash add a slash before a path is sent for canonicalization.
     */
    private boolean normalizeRemotePath = true;
    private boolean useSftpChannel = false;
    private SftpException lastException = null;
    /**
     * Set while openSessionChannel builds a channel. A second caller waits, then finds the channel
     * already made and returns.
     */
    private boolean openingSession = false;

    /**
     * When true, pipelined downloads start with an FXP_STAT to get the remote size and times. When
     * false, they go straight to opening the file.
     */
    private boolean useFxpStat = true;
    /**
     * Attributes of the directory entry that listDirectory is handling. It is set only while
     * addEntry runs, so Attr settings queried from a listener callback describe that entry;
     * otherwise it is null.
     */
    private FileAttributes currentEntryAttrs = null;

    /**
     * Create a new SFTP instance.
     *
     * @param reporter the SftpListener object used for event reporting.
     */
    public SftpClient(Object reporter, Object vmName) {
        // The same object serves the base class and, when it implements SftpListener, the SFTP
        // callbacks too.
        super(reporter, vmName);
        if (reporter instanceof SftpListener) {
            this.reporter = (SftpListener) reporter;
        }
        // Defaults must be in place before any action runs; reset2 also allocates the buffers that
        // onChannelData writes into.
        reset2();
        setEventsEnabled(false);
    }

    /**
     * Restores every SFTP setting and protocol counter to its default and closes any
     * caller-supplied local streams. A reset client starts with request id zero, an empty reply
     * queue, no queued pairs and the default block size.
     */
    private void reset2() {
        negotiatedVersion = 0;
        protocolVersion = 3;
        transferMode = 0;
        sendingPacket = false;
        waitingForResponse = false;
        interrupted = false;
        lastStatusCode = 0;
        lastResponseId = 0;
        currentAction = 0;
        channel = null;
        realPathEnabled = true;
        remotePath = "";
        remoteFile = "";
        remoteTarget = "";
        localFile = "";
        ignoreFileMaskCasing = true;
        startByte = 0;
        transferredDataLimit = 0;
        maxFileData = 0;
        freeSpace = 0;
        totalSpace = 0;
        lengthBuf = null;
        lengthFilled = 0;
        packetLength = 0;
        dataBuffer = null;
        packetFilled = 0;
        responseQueue = new Vector();
        readState = 0;
        requestId = 0;
        remoteHandle = EMPTY_HANDLE;
        fileAttributes = null;
        fileTimeFormat = "";
        fileList = new Vector(); // Vector of SftpDirEntry objects
        overwrite = false;
        allowBackslashInName = false;
        asyncTransfer = true;
        preserveFileTime = false;
        maxOutstandingPackets = 8;
        serverEol = bytes.DEFAULT_SERVER_EOL;
        localEol = bytes.DEFAULT_LOCAL_EOL;
        realTimeUpload = false;
        checkInterrupt = true;
        realTimeUploadAgeLimit = 1;
        pendingPairs = new Vector();

        simultaneousTransferLimit = 5;
        realPathControlFlag = 1;

        ignoreEntries = new String[0];
        fileMaskDelimiter = "";

        // Close failures are ignored because the stream reference is dropped either way.
        if (localOutput != null) {
            try {
                localOutput.close();
            } catch (IOException e2) {
            }
            localOutput = null;
        }

        if (localInput != null) {
            try {
                localInput.close();
            } catch (IOException e3) {
            }
            localInput = null;
        }


        // The length buffer was set to null above and must be allocated again here, since
        // onChannelData writes the four prefix bytes into it.
        lengthBuf = new byte[4];
        setKeepAlive(true);
        setAutoFlush(true);
        // Also allocates dataBuffer at its default size.
        setMaxFileData(32768);
        setPathEncoding("UTF8");

    }

    /**
     * The current event reporter listening for event messages.
     *
     * @param reporter the current listener for event messages.
     */
    @Override
    public void setReporter(Object reporter) {
        // Only an SftpListener receives the SFTP callbacks; any other object is still passed to
        // the base class.
        if (reporter instanceof SftpListener) {
            this.reporter = (SftpListener) reporter;
        }
        super.setReporter(reporter);
    }

    /**
     * Performs the action with the given code.
     */
    public void requestAction(int action) {
        // Public entry to performAction, with the same busy check and reconnect rules.
        performAction(action);
    }

    /**
     * The remote file or directory name used for non-transfer actions.
     * <p/>
     * It is the target of the delete, touch, make directory, remove directory and
     * change directory actions, and the new name for a rename.
     *
     * @param value The remote target of an SFTP action.
     */
    public void setRemoteTarget(String value) {
        remoteTarget = value;
    }

    public Vector getFileList() {
        return fileList;
    }

    public boolean isIdle() {
        return currentAction == 0;
    }

    /**
     * When set to true, the casing is ignored when matching file masks.
     * <p/>
     * The default is True.
     */
    public void setIgnoreFileMaskCasing(boolean value) {
        ignoreFileMaskCasing = value;
    }

    public boolean isIgnoreFileMaskCasing() {
        return ignoreFileMaskCasing;
    }

    /**
     * The maximum length of SFTP data packet.
     *
     * @param value The maximum length of SFTP data to write to or read from the payload of an SFTP packet.
     *              <p>The value will be constrained within 4096-131072 bytes. The default value is 32768.</p>
     */
    public void setMaxFileData(int value) {
        // Clamps the block size: 1000 becomes 4096 and 200000 becomes 131072. Transfers request or
        // send this many bytes per packet.
        maxFileData = Math.max(4096, Math.min(value, 131072));
        // The receive buffer holds at least 256 bytes beyond one block and is never smaller than
        // 32768. For example, 4096 gives 32768 and 131072 gives 131328.
        dataBuffer = new byte[Math.max(maxFileData + 256, 32768)];
    }

    public int getMaxFileData() {
        return maxFileData;
    }

    /**
     * The local EOL characters used when translating ASCII transfers.
     */
    private String getLocalEol() {
        return StringUtil.eolToString(localEol);
    }

    private void setLocalEol(String value) {
        localEol = StringUtil.stringToEol(value);
    }

    /**
     * The line ending characters on the remote system.
     * <p>They may be replaced by the value the server sends during initialization.</p>
     */
    private String getServerEol() {
        return StringUtil.eolToString(serverEol);
    }

    private void setServerEol(String value) {
        serverEol = StringUtil.stringToEol(value);
    }

    /**
     * The transfer mode.
     *
     * @param value The transfer mode, either tmBinary (0) or tmASCII (1).
     *              <p>The default value is tmBinary.</p>
     */

    public void setTransferMode(int value) {
        // Only 0 and 1 are accepted. Any other value raises error 202 and leaves the mode
        // unchanged.
        if (value != 0 && value != 1) {
            throw new SftpException(202, "TransferMode must be either tmBinary or tmASCII.");
        }
        this.transferMode = value;
    }

    public int getTransferMode() {
        return transferMode;
    }

    /**
     * Set this to True to overwrite existing files during transfers.
     * <p>The default is False.</p>
     */
    public void setOverwrite(boolean value) {
        overwrite = value;
        // An open ChannelSftp copied overwrite only when it was created, so the change is pushed
        // to it here.
        if (sftpChannel != null) {
            sftpChannel.setOverwrite(value);
        }
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * The local filename used in an upload or download file transfer operation.
     */
    public void setLocalFile(String value) {
        localFile = value;
    }

    public String getLocalFile() {
        return localFile;
    }

    /**
     * The remote filename used in an upload or download file transfer operation.
     * <p>
     * When listing a directory it is used as the file mask. A relative name is
     * resolved against the current remote path.
     */
    public void setRemoteFile(String value) {
        // In channel mode the name lives on the ChannelSftp and the remoteFile field is left
        // unchanged. That is why getRemoteFile reads from the same place.
        if (!useSftpChannel)
            remoteFile = value;
        else
            sftpChannel.setRemoteTarget(value);
        // The cached attributes described the previous file, so the next getFileAttributes call
        // fetches them again.
        fileAttributes = null;
    }

    public String getRemoteFile() {
        if (!useSftpChannel)
            return remoteFile;
        else
            return sftpChannel.getRemoteTarget();

    }

    /**
     * The byte offset in the remote file to use in an upload or download transfer.
     */
    public long getStartByte() {
        return startByte;
    }

    public void setStartByte(long value) {
        startByte = value;
    }

    /**
     * Transferred data limit in bytes.
     * <p>
     * Limits the number of bytes transferred in a download.
     * Set to 0 by default, meaning that there is no limit to the number of bytes transferred.
     */
    public long getTransferredDataLimit() {
        return transferredDataLimit;
    }

    public void setTransferredDataLimit(long value) {
        transferredDataLimit = value;
    }

    /**
     * Changes the current directory on the remote server.
     */
    public void changeDirectory(String value) {
        // In channel mode the ChannelSftp keeps its own current directory.
        if (useSftpChannel) {
            sftpChannel.changeDirectory(value);
            return;
        }
        // Holding syncRoot across both calls keeps another thread from replacing remoteTarget
        // before action 11 reads it.
        synchronized (syncRoot) {
            setRemoteTarget(value);
            performAction(11);
        }
    }

    /**
     * The current working directory on the remote host.
     */
    public String getRemotePath() {
        // In channel mode the ChannelSftp's directory is returned instead of remotePath.
        if (useSftpChannel)
            return sftpChannel.getCurrentDir();
        synchronized (syncRoot) {
            return remotePath;
        }
    }

    /**
     * Enable real path calculations. If false, path is not translated by the server.
     * <p>
     * The default value is True.
     */
    public void setRealPathEnabled(boolean value) {
        realPathEnabled = value;
    }

    public boolean isRealPathEnabled() {
        return realPathEnabled;
    }

    /**
     * Reset current state.
     */
    @Override
    public void reset() {
        // The base connection state is reset first, then the SFTP defaults.
        super.reset();
        reset2();

    }

    /**
     * Resumes an upload: the remote file's current size is used as the starting offset.
     */
    public void resumeTransfer() {
        // Action 5 follows the upload path, but when the remote file exists its size replaces
        // startByte as the write offset.
        performAction(5);
    }

    /**
     * Opens and closes the given remote file.
     *
     * @param filePath the path of the file to touch.
     */
    public void touchFile(String filePath) {
        if (useSftpChannel) {
            sftpChannel.setRemoteTarget(filePath);
            sftpChannel.createFile(false);
        }

        else {
            setRemoteTarget(filePath);
            // Action 14 opens the joined path and closes the handle again without writing
            // anything.
            performAction(14);
        }
    }

    /**
     * Deletes the specified remote file.
     *
     * @param filePath the path of the file to delete
     */
    public void deleteFile(String filePath) {
        if (useSftpChannel) {
            sftpChannel.setRemoteTarget(filePath);
            sftpChannel.deleteFile(false);
        }

        else {
            setRemoteTarget(filePath);
            // Action 6 sends FXP_REMOVE for remoteTarget. The target counts as absolute when it
            // starts with the root path; otherwise it is joined to remotePath.
            performAction(6);
        }
    }

    /**
     * Downloads the remote file (or the queued file pairs) to the local side.
     */
    public void startDownload() {
        // With no pairs queued, action 3 uses the single localFile and remoteFile; otherwise it
        // works through the queued pairs.
        performAction(3);
    }

    @Override
    public void abort() throws SftpException {
        // Action 0 skips the busy check in performAction so that it can interrupt an action
        // already running.
        performAction(0);
    }

    /**
     * Gets a directory listing of RemotePath, filtered by the RemoteFile mask
     * and the exclude mask.
     */
    public void startListing() {
        // Action 8 fills fileList from remotePath, so remotePath must be set first or the listing
        // fails with error 1106.
        if (useSftpChannel) {
            sftpChannel.listDirectory(false);
        } else {
            performAction(8);
        }
    }

    @Override
    protected void initializeSession() {
        // Channel mode opens a fresh ChannelSftp. Otherwise action 1 opens the subsystem on a
        // session channel, negotiates the version and resolves the starting directory.
        if (useSftpChannel) {
            super.initializeSession();
            resetStatus();
            sftpChannel = null;
            openSessionChannel();
            sftpChannel.changeDirectory("");
        } else {
            performAction(1);
        }
    }

    @Override
    public void disconnect() {
        // Action 26 is exempt from the connection check, so a disconnect never reconnects first.
        performAction(26);
    }

    /**
     * Creates a new directory on the remote host, including missing parent directories.
     *
     * @param dirToCreate the path of the new directory.
     */

    public void makeDirectory(String dirToCreate) {
        if (useSftpChannel) {
            sftpChannel.makeDirectory(dirToCreate, false);
        } else {
            setRemoteTarget(dirToCreate);
            // Action 9 walks each component of remoteTarget and creates only those that do not
            // exist yet.
            performAction(9);
        }
    }

    /**
     * Removes the specified remote directory.
     *
     * @param dirToDelete Name of the directory to be deleted.
     */

    public void removeDirectory(String dirToDelete) {
        if (useSftpChannel) {
            sftpChannel.removeDirectory(dirToDelete, false);
        } else {
            setRemoteTarget(dirToDelete);
            // Action 10 sends FXP_RMDIR for remoteTarget, which counts as absolute when it starts
            // with the separator.
            performAction(10);
        }
    }

    /**
     * Renames the file given by RemoteFile to the new name.
     *
     * @param newFileName the new file name of the file or directory.
     */
    public void renameFile(String newFileName) {
        if (useSftpChannel) {
            sftpChannel.renameFile(newFileName, false);
        } else {
            this.setRemoteTarget(newFileName);
            // Action 7 renames remoteFile, joined to remotePath, to this name, so remoteFile must
            // be set beforehand.
            this.performAction(7);
        }
    }

    /**
     * Sets the output stream that downloaded data is written to instead of LocalFile.
     */
    public void setOutputStream(OutputStream stream) {
        // Only single-file downloads use it, in place of opening localFile.
        localOutput = stream;
    }

    /**
     * Uploads the local file (or the queued file pairs) to the remote side.
     */
    public void startUpload() {
        performAction(4);
    }

    /**
     * Sets the input stream that uploaded data is read from instead of LocalFile.
     */
    public void setInputStream(InputStream inputStream) {
        // Only single-file uploads use it; startByte bytes are skipped from it before the first
        // block.
        localInput = inputStream;
    }

    /**
     * Applies the current FileAttributes to the remote file.
     */
    public void updateFileAttributes() {
        // Needs setFileAttributes first; action 12 fails with error 1100 when no attributes are
        // set.
        if (useSftpChannel)
            sftpChannel.setFileAttributes(fileAttributes, false);
        else
            this.requestAction(12);
    }

    /**
     * Queues a pair of local and remote file names for a multi-file transfer.
     */
    public void addFilePair(String localFile, String remoteFile) {
        // The remote name goes in first, and every reader of pendingPairs relies on that order.
        synchronized (syncRoot) {
            pendingPairs.add(remoteFile);
            pendingPairs.add(localFile);
        }
    }

    /**
     * Clears all queued file pairs.
     */
    public void clearFilePairs() {
        synchronized (syncRoot) {
            pendingPairs.clear();
        }
    }

    /**
     * A query of a named setting returns its current value as text; a write returns an empty
     * string. Names not matched here go to the base class.
     */
    @Override
    protected String configure(ConnectionSetting setting) {
        if (setting.is("FileTimeFormat")) {
            if (setting.isQuery())
                return fileTimeFormat;
            fileTimeFormat = setting.getValue();
            return "";
        }

        // A write goes through setTransferMode, so values other than 0 or 1 raise error 202.
        if (setting.is("TransferMode")) {
            if (setting.isQuery())
                return getTransferMode() + "";
            setTransferMode(setting.getInt());
            return "";
        }

        // This setting is the inverse of realPathEnabled: writing true turns REALPATH calls off.
        if (setting.is("DisableRealPath")) {
            if (setting.isQuery())
                return (!isRealPathEnabled()) + "";
            setRealPathEnabled(!setting.getBoolean());
            return "";
        }

        // A write is clamped to the 4096–131072 range and allocates a new receive buffer.
        if (setting.is("MaxFileData")) {
            if (setting.isQuery())
                return getMaxFileData() + "";

            setMaxFileData(setting.getInt());
            return "";
        }

        // Takes effect only at the next initialization, when FXP_INIT is sent.
        if (setting.is("ProtocolVersion")) {
            if (setting.isQuery()) {
                return protocolVersion + "";
            }

            protocolVersion = setting.getInt();
            return "";
        }

        if (setting.is("IgnoreFileMaskCasing")) {
            if (setting.isQuery())
                return isIgnoreFileMaskCasing() + "";

            setIgnoreFileMaskCasing(setting.getBoolean());
            return "";
        }

        if (setting.is("StartByte")) {
            if (setting.isQuery())
                return getStartByte() + "";

            setStartByte(setting.getLong());
            return "";
        }

        if (setting.is("TransferredDataLimit")) {
            if (setting.isQuery())
                return getTransferredDataLimit() + "";
            setTransferredDataLimit(setting.getLong());
            return "";
        }

        // A write stores the value in remotePath as given, with no REALPATH round trip and no
        // trailing slash added.
        if (setting.is("ResetRemotePath")) {
            if (setting.isQuery())
                return remotePath;
            setRemotePath(setting.getValue());
            return "";
        }

        if (setting.is("LocalEOL")) {
            if (setting.isQuery())
                return getLocalEol() + "";
            setLocalEol(setting.getValue());
            return "";
        }

        if (setting.is("ServerEOL")) {
            if (setting.isQuery())
                return getServerEol() + "";


            setServerEol(setting.getValue());
            return "";
        }

        if (setting.is("RealTimeUpload")) {
            if (setting.isQuery())
                return realTimeUpload + "";

            realTimeUpload = setting.getBoolean();
            return "";
        }

        if (setting.is("CheckInterrupt")) {
            if (setting.isQuery())
                return checkInterrupt + "";
            checkInterrupt = setting.getBoolean();
            return "";
        }

        if (setting.is("RealTimeUploadAgeLimit")) {

            if (setting.isQuery())
                return realTimeUploadAgeLimit + "";

            realTimeUploadAgeLimit = setting.getInt();
            return "";
        }

        // A write splits the value on commas into the ignore list; a query joins the list back
        // with commas.
        if (setting.is("IgnoreEntries")) {
            if (setting.isQuery())
                return StringUtil.join(ignoreEntries, ",");
            ignoreEntries = StringUtil.split(setting.getValue(), ",", true, false);
            return "";
        }

        if (setting.is("SimultaneousTransferLimit")) {

            if (setting.isQuery())
                return simultaneousTransferLimit + "";

            simultaneousTransferLimit = setting.getInt();
            return "";
        }

        // Read only. A write of this name is not handled here and passes on through the checks
        // below to the base class.
        if (setting.is("NegotiatedProtocolVersion")) {
            if (setting.isQuery())
                return negotiatedVersion + "";
        }

        if (setting.is("RealPathControlFlag")) {
            if (setting.isQuery())
                return realPathControlFlag + "";

            realPathControlFlag = setting.getInt();
            return "";
        }

        if (setting.is("AllowBackslashInName")) {
            if (setting.isQuery())
                return allowBackslashInName + "";
            allowBackslashInName = setting.getBoolean();
            return "";
        }

        // A write whose value is a remote path returns that link's target, so this write returns
        // data.
        if (setting.is("ReadLink") && !setting.isQuery()) {
            return readLink(setting.getValue());
        }

        // A write sends the hex-encoded packet body and returns the reply as hex; sendRawPacket
        // notes which bytes are overwritten.
        if (setting.is("SendSFTPPacket") && !setting.isQuery()) {
            return sendRawPacket(setting.getValue());
        }


        if (setting.is("AsyncTransfer")) {
            if (setting.isQuery())
                return asyncTransfer + "";
            asyncTransfer = setting.getBoolean();
            return "";
        }

        if (setting.is("PreserveFileTime")) {
            if (setting.isQuery())
                return preserveFileTime + "";

            preserveFileTime = setting.getBoolean();
            return "";
        }

        if (setting.is("MaxOutstandingPackets")) {
            if (setting.isQuery())
                return maxOutstandingPackets + "";

            maxOutstandingPackets = setting.getInt();
            return "";
        }

        if (setting.is("FileMaskDelimiter")) {
            if (setting.isQuery())
                return fileMaskDelimiter;
            fileMaskDelimiter = setting.getRawValue();
            return "";
        }

        if (setting.is("ExcludeFileMask")) {
            if (setting.isQuery())
                return excludeFileMask;

            excludeFileMask = setting.getRawValue();
            return "";
        }

        // A query runs action 15 and answers True whenever no error escapes. A mismatch raises
        // error 1109, which is reported and thrown unless suppressErrors is set.
        if (setting.is("CheckFileHash") && setting.isQuery()) {
            performAction(15);
            return "True";
        }

        // Values come from the last GetSpaceInfo query. They are zero before one has run and after
        // one failed.
        if (setting.is("FreeSpace") && setting.isQuery()) {
            return freeSpace + "";
        }

        if (setting.is("TotalSpace") && setting.isQuery()) {
            return totalSpace + "";
        }

        // A query refreshes freeSpace and totalSpace, either from the ChannelSftp or through
        // action 16, and returns an empty string.
        if (setting.is("GetSpaceInfo") && setting.isQuery()) {

            if (useSftpChannel) {
                sftpChannel.queryFreeSpace(false);
                freeSpace = sftpChannel.getAvailableBytes();
                totalSpace = sftpChannel.getTotalBytes();
            } else performAction(16);
            return "";
        }


        if (setting.is("GetSymLinkAttrs")) {
            if (setting.isQuery())
                return symLinkAttrs + "";
            // Only a real change drops the cached attributes, because it switches the next fetch
            // between FXP_LSTAT and FXP_STAT.
            if (symLinkAttrs != setting.getBoolean()) {
                symLinkAttrs = setting.getBoolean();
                fileAttributes = null;
            }
            return "";
        }

        if (setting.is("NormalizeRemotePath")) {
            if (setting.isQuery())
                return normalizeRemotePath + "";
            normalizeRemotePath = setting.getBoolean();
            return "";
        }

        // The Attr queries answer for the entry being delivered during a listing. Outside that
        // callback they return an empty string or -1.
        if (setting.is("AttrAccessTime") && setting.isQuery()) {
            return currentEntryAttrs == null ? "" :
                    PacketFactory.formatTime(currentEntryAttrs.accessTime, fileTimeFormat, "MM/dd/yyyy HH:mm:ss");
        }
        if (setting.is("AttrCreationTime") && setting.isQuery()) {
            return currentEntryAttrs == null ? "" :
                    PacketFactory.formatTime(currentEntryAttrs.createTime, fileTimeFormat, "MM/dd/yyyy HH:mm:ss");
        }
        if (setting.is("AttrFileType") && setting.isQuery()) {
            // The file type answer is taken from the version field of the entry's attributes.
            return currentEntryAttrs == null ? "-1" : (currentEntryAttrs.version + "");
        }
        if (setting.is("AttrGroupId") && setting.isQuery()) {

            return currentEntryAttrs == null ? "" : currentEntryAttrs.group;
        }
        if (setting.is("AttrLinkCount") && setting.isQuery()) {
            return currentEntryAttrs == null ? "-1" : (currentEntryAttrs.linkCount + "");
        }
        if (setting.is("AttrOwnerId") && setting.isQuery()) {
            return currentEntryAttrs == null ? "" : currentEntryAttrs.user;
        }

        if (setting.is("AttrPermission") && setting.isQuery()) {
            return currentEntryAttrs == null ? "-1" : (currentEntryAttrs.permissions + "");
        }

        // A non-empty command makes action 1 start the server with an exec request instead of the
        // sftp subsystem.
        if (setting.is("SftpServerExec")) {
            if (setting.isQuery())
                return sftpServerExec;
            sftpServerExec = setting.getValue();
            return "";
        }

        if (setting.is("UseFxpStat")) {
            if (setting.isQuery())
                return useFxpStat + "";
            useFxpStat = setting.getBoolean();
            return "";
        }

        return super.configure(setting);

    }

    /**
     * Builds one log line with the packet type, request id and size. For a few request kinds it
     * adds the path, handle, offset or length, and it can append a hex dump.
     */
    public static String describePacket(NtlmWriter packet, boolean outgoing, boolean showBody, boolean logData) {
        StringBuffer out = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        out.append("[SFTP] ");
        out.append((outgoing ? "Outgoing" : "Incoming") + " packet type ");

        // Outgoing packets still carry their 4-byte length prefix.
        int start = outgoing ? 4 : 0;
        String type = "------";
        // The type byte is read as unsigned, so codes above 127 such as 200 and 201 stay positive.
        int packetType = 255 & packet.byteAt(start);
        out.append("(" + packetType + ")");
        // Pads after the number so the type names line up whether the code has one, two or three
        // digits.
        out.append((packetType >= 100 ? ": " : packetType >= 10 ? " : " : "  : "));

        switch (packetType) {
            case 1:
                type = "SSH_FXP_INIT";
                break;
            case 2:
                type = "SSH_FXP_VERSION";
                break;
            case 3:
                type = "SSH_FXP_OPEN";
                break;
            case 4:
                type = "SSH_FXP_CLOSE";
                break;
            case 5:
                type = "SSH_FXP_READ";
                break;
            case 6:
                type = "SSH_FXP_WRITE";
                break;
            case 7:
                type = "SSH_FXP_LSTAT";
                break;
            case 8:
                type = "SSH_FXP_FSTAT";
                break;
            case 9:
                type = "SSH_FXP_SETSTAT";
                break;
            case 10:
                type = "SSH_FXP_FSETSTAT";
                break;
            case 11:
                type = "SSH_FXP_OPENDIR";
                break;
            case 12:
                type = "SSH_FXP_READDIR";
                break;
            case 13:
                type = "SSH_FXP_REMOVE";
                break;
            case 14:
                type = "SSH_FXP_MKDIR";
                break;
            case 15:
                type = "SSH_FXP_RMDIR";
                break;
            case 16:
                type = "SSH_FXP_REALPATH";
                break;
            case 17:
                type = "SSH_FXP_STAT";
                break;
            case 18:
                type = "SSH_FXP_RENAME";
                break;
            case 19:
                type = "SSH_FXP_READLINK";
                break;
            case 20:
                type = "SSH_FXP_SYMLINK";
                break;
            case 101:
                type = "SSH_FXP_STATUS";
                break;
            case 102:
                type = "SSH_FXP_HANDLE";
                break;
            case 103:
                type = "SSH_FXP_DATA";
                break;
            case 104:
                type = "SSH_FXP_NAME";
                break;
            case 105:
                type = "SSH_FXP_ATTRS";
                break;
            case 200:
                type = "SSH_FXP_EXTENDED";
                break;
            case 201:
                type = "SSH_FXP_EXTENDED_REPLY";
                break;
        }

        out.append(type);

        // Fields are read from a copy so the caller's packet keeps its position; readBytes(start)
        // skips the length prefix of outgoing packets.
        NtlmWriter packet1 = new NtlmWriter(packet.toBytes());
        packet1.readBytes(start);

        // FXP_INIT and FXP_VERSION carry a version in this position instead of a request id.
        if (packet.byteAt(start) != 1 && packet.byteAt(start) != 2)
            out.append(", RequestId: " + packet.intAt(start + 1));

        out.append(", Size: " + (packet.size() - start));

        long pos = 0;
        long len = 0;
        byte[] handle = EMPTY_HANDLE;
        switch (packet.byteAt(start)) {
            case 3: { // fxp_open
                // Skips the type byte and request id to reach the first field of the request.
                packet1.readByte();
                packet1.readInt();
                out.append(" (Path=" + packet1.readString("UTF8") + ")");
                break;
            }
            case 5: { // fxp_read
                packet1.readByte();
                packet1.readInt();
                handle = packet1.readByteString();
                pos = packet1.readLong();
                // The length is an unsigned 32-bit value, masked so that large lengths do not
                // print as negative.
                len = packet1.readInt() & 0xffffffffL;
                out.append(" (Offset=" + pos + " Len=" + len + " Handle=" + StringUtil.toHex(handle) + ")");
                break;
            }
            case 6: { // fxp_write
                packet1.readByte();
                packet1.readInt();
                handle = packet1.readByteString();
                pos = packet1.readLong();
                len = packet1.readInt() & 0xffffffffL;
                out.append(" (Offset=" + pos + " Len=" + len + " Handle=" + StringUtil.toHex(handle) + ")");
                // File data is left out of the dump unless data logging is on.
                if (!logData)
                    showBody = false;

                break;
            }
            case 7: { // fxp_lstat
                packet1.readByte();
                packet1.readInt();

                out.append(" (Path=" + packet1.readString("UTF8") + ")");
                break;
            }
            case 17: { // fxp_stat
                packet1.readByte();
                packet1.readInt();

                out.append(" (Path=" + packet1.readString("UTF8") + ")");
                break;
            }
            case 102: {
                packet1.readByte();
                packet1.readInt();
                handle = packet1.readByteString();
                out.append(" (Handle=" + StringUtil.toHex(handle) + ")");
                break;
            }
            case 103: {
                packet1.readByte();
                packet1.readInt();
                out.append(" (Len=" + packet1.readInt() + ")");

                if (!logData)
                    showBody = false;

                break;

            }
        }

        if (showBody) {
            TextBuilder tb = new TextBuilder();
            tb.setNewLine("\r\n");
            // The dump covers the packet without the outgoing length prefix.
            tb.appendHexDump(packet.slice(start, packet.size() - start));
            out.append(tb.getText());
        }
        return out.toString();

    }

    /**
     * Logs the contents of the packet if the log level is detailed enough.
     */
    public void logPacket(NtlmWriter packet, boolean outgoing) {
        // Level 2 logs the summary line; level 3 and above add the hex dump.
        if (this.getLogLevel() > 1)
            log(getLogLevel(), describePacket(packet, outgoing, getLogLevel() > 2, isLogSftpFileData()), "Info");
    }

    private void setRemotePath(String v) {
        remotePath = v;
    }

    /**
     * Returns true while a download, upload or listing is running.
     */
    private boolean isBusy() {
        // Codes 3, 4 and 8 are the download, upload and listing loops, which check the interrupted
        // flag themselves.
        synchronized (syncRoot) {
            return currentAction == 3
                    || currentAction == 4
                    || currentAction == 8;
        }
    }

    @Override
    void abortConnection() {
        // Without a connection there is nothing to abort.
        if (!isConnected())
            return;
        boolean idle = !isBusy();
        synchronized (syncRoot) {
            // Only the first abort acts; later calls return while the flag is still set.
            if (interrupted)
                return;
            interrupted = true;
            // Wakes the threads waiting on syncRoot so that a running loop sees the flag.
            CollectionUtil.notifyLock(syncRoot);
        }

        // With no download, upload or listing running, the connection is torn down at once.
        if (idle) {
            super.abortConnection();
            closeConnection(false, false);
        } else {
            // Otherwise a caller that is not the event thread waits until the running action
            // changes currentAction, which its finally block does. The event thread returns
            // without waiting.
            if (CollectionUtil.currentThread() != getEventThread()) {
                int old = currentAction;
                while (currentAction == old)
                    waitForEvent();
            }
        }
    }

    @Override
    protected void onChannelClosed(SshChannel channel) {
        // Losing the channel outside a requested disconnect closes the whole connection.
        super.onChannelClosed(channel);

        if (!disconnecting) {
            closeConnection(false, false);
        }
    }

    private void openSessionChannel()

    {
        synchronized (syncRoot) {
            // A second caller waits for the first to finish, then returns at the null check
            // because the channel now exists.
            while (openingSession)
                waitForEvent();

            if (sftpChannel != null) {
                return;
            }
            openingSession = true;
            try {

                if (sftpChannel != null)
                    return;

                int channelNumber = nextChannelId;

                // Searches for a free channel number starting at nextChannelId and wrapping modulo
                // the maximum. With next 3, a maximum of 4 and numbers 3 and 0 in use, it settles
                // on 1. A full cycle back to the start raises error 1020.
                while (CollectionUtil.lookup(channels, "" + channelNumber) != null) {
                    channelNumber = (channelNumber + 1) % getMaxChannels();
                    if (channelNumber == nextChannelId) {
                        throw new SftpException(1020, "No channels available.");
                    }
                }
                nextChannelId = channelNumber;

                logInfo("Attempting to open \"session\" channel [" + channelNumber + "].");

                this.sftpChannel = new ChannelSftp(this, "session", "" + channelNumber);
                sftpChannel.open(channelNumber, getWindowSize(), getMaxPacketSize());
                // Stored under its number in channels, so later searches skip that number.
                CollectionUtil.store(channels, "" + channelNumber, sftpChannel);
                // These values are copied only once. Of the setters in this class, only
                // setOverwrite forwards a later change to an open channel.
                sftpChannel.setOverwrite(overwrite);
                sftpChannel.setCopyMode(transferMode);
                sftpChannel.setRecursive(allowBackslashInName);
                sftpChannel.setBufferSize(maxFileData);

                sftpChannel.setNewline(localEol);
                sftpChannel.setMaxVersion(protocolVersion);

                sftpChannel.setTimeout(channelTimeout);
                sftpChannel.setExecCommand(sftpServerExec);
                sftpChannel.setClient(this);
            } finally {
                openingSession = false;
            }
        }

    }

    /**
     * Runs one action code at a time. It refuses a second action, reconnects when needed,
     * dispatches the request and reports failures to the listener. Afterwards it restores
     * currentAction, clears remoteTarget and rethrows unless errors are suppressed.
     */
    private void performAction(int action) {

        // The finally block puts this value back into currentAction, which ends the busy state.
        int oldaction = currentAction;
        synchronized (syncRoot) {
            // An abort bypasses the busy check so that it can reach an action already running.
            if (action == 0) {
                abortConnection();
                return;
            }

            // Any other action started while one runs fails with error 143 before touching state.
            if (currentAction != 0) {
                throw new SftpException(143, "Busy performing current action.");
            }

            // Initialization, code 2, change directory and disconnect run without a live
            // connection. Change directory then skips the REALPATH round trip.
            switch (action) {
                case 1:
                case 2:
                case 11:
                case 26:
                    break;
                default: {
                    if (!isConnected()) {
                        if (reconnectOnDemand) {

                            // The nested initialization runs before currentAction is set below, so
                            // its own busy check passes. If it fails, its finally block throws the
                            // error and this action stops, unless errors are suppressed.
                            requestAction(1);
                        } else {
                            throw new SftpException(32000, "Connection disconnected.");
                        }
                    }
                }
            }

            currentAction = action;
            // Clears an interruption left over from the previous action.
            interrupted = false;
        }

        resetStatus();
        lastException = null;


        try {
            switch (action) {
                case 1: {
                    super.initializeSession();
                    resetStatus();
                    // Any ChannelSftp from an earlier session is dropped; this path talks over the
                    // new session channel.
                    sftpChannel = null;
                    channel = openChannel("session");

                    // Sends an exec request for the configured server command, or else asks for
                    // the sftp subsystem. If that request fails, a shell request is tried on the
                    // same channel.
                    try {
                        if (!StringUtil.isEmpty(sftpServerExec))
                            sendChannelRequest(channel, "exec", sftpServerExec);
                        else
                            sendChannelRequest(channel, "subsystem", "sftp");
                    } catch (SftpException ex) {
                        // If the server denies the sftp subsystem,
                        // then fall back to using the shell.
                        logInfo("Request for sftp subsystem failed; attempting fallback.");
                        sendChannelRequest(channel, "shell", (String) null);
                    }

                    // FXP_INIT carries only the offered version and no request id.
                    NtlmWriter req = PacketFactory.newPacket((byte) 1);

                    req.writeInt(protocolVersion);

                    // The reply must be FXP_VERSION, for which receivePacket skips the request id
                    // check.
                    NtlmWriter pkt = sendAndReceive(req, (byte) 2, 0, "FXP initialization");
                    int version = pkt.readInt();

                    // Use the lower of the client and server versions.
                    negotiatedVersion = Math.min(protocolVersion, version);

                    // For example, offering 3 to a server that answers 6 gives 3, and offering 6
                    // to one that answers 4 gives 4. Only above version 3 are extension name and
                    // data pairs scanned, stopping at the first newline extension.
                    if (negotiatedVersion > 3) {
                        while (pkt.position() < pkt.size()) {
                            String extendedtype = pkt.readText();
                            String extendeddata = pkt.readText();
                            if (extendedtype.equals("newline")) {
                                serverEol = StringUtil.stringToEol(extendeddata);
                                break;
                            }
                        }
                    }

                    logInfo("Negotiated SFTP protocol draft version: " + negotiatedVersion);

                    // With REALPATH enabled, the starting directory is replaced by the server's
                    // canonical form with a trailing separator. A failure keeps the error code but
                    // names the path.
                    if (realPathEnabled) {
                        try {
                            setRemotePath(canonicalizePath(ensureTrailingSlash(remotePath)));
                        } catch (SftpException ex) {

                            String msg2 = "Could not resolve initial remote path \"" + remotePath + "\": " + ex.getMessage();
                            throw new SftpException(ex.getCode(), msg2);
                        }
                    }

                    break;
                }
                case 3: {
                    // Downloads keep several reads in flight per file when asyncTransfer is set;
                    // otherwise they wait for each block.
                    if (asyncTransfer)
                        downloadFilesAsync();
                    else
                        downloadFiles();
                    break;
                }
                case 4:
                case 5: {
                    // Codes 4 and 5 share the upload loops, which read currentAction to decide
                    // whether to look up the remote size first.
                    if (asyncTransfer)
                        transferStreamFiles();
                    else
                        transferFileStream();
                    break;
                }

                case 6: {
                    String file = "";
                    // A name starting with the root path counts as absolute; any other name is
                    // joined to remotePath.
                    if (remoteTarget.startsWith(PacketFactory.toPath(allowBackslashInName, rootPath)))
                        file = remoteTarget;
                    else
                        file = PacketFactory.joinPath(allowBackslashInName, remotePath, remoteTarget);

                    String path3 = file;
                    NtlmWriter req = PacketFactory.newPacket((byte) 13);

                    req.writeString(path3, getPathEncoding());

                    // Any status other than zero raises error 1103 in receivePacket.
                    NtlmWriter pkt = sendAndReceive(req, (byte) 101, 0, "File delete");
                    break;
                }
                case 9: {
                    String remotepath = "";
                    // Absolute names start from the root and relative ones from remotePath. With
                    // remotePath /home/u/ and target a/b, the loop creates /home/u/a and then
                    // /home/u/a/b, skipping any that already exist.
                    if (remoteTarget.startsWith(FileSeparator.SEPARATOR))
                        remotepath = "/";
                    else
                        remotepath = remotePath;
                    String[] dirnames = StringUtil.splitPath(remoteTarget, FileSeparator.SEPARATOR);
                    for (int i = 0; i < dirnames.length; i++) {
                        remotepath = PacketFactory.joinPath(allowBackslashInName, remotepath, dirnames[i]);

                        if (remoteFileExists(remotepath))
                            continue;
                        NtlmWriter mkDirPacket = PacketFactory.newPacket((byte) 14);
                        mkDirPacket.writeString(remotepath, getPathEncoding());


                        // An attributes block with an empty flags word.
                        mkDirPacket.writeInt(0);
                        // From version 4 the attributes also carry a type byte, set to 2, which
                        // the SFTP drafts define as a directory.
                        if (negotiatedVersion >= 4)
                            mkDirPacket.writeUInt8(0x0002);
                        NtlmWriter pkt = sendAndReceive(mkDirPacket,
                                (byte) 101, 0, "Make directory");

                    }
                    break;
                }
                case 10: {
                    String path2 = "";
                    // Only a leading separator marks an absolute path here, whereas delete and
                    // rename compare against the root path.
                    if (remoteTarget.startsWith(FileSeparator.SEPARATOR))
                        path2 = remoteTarget;
                    else
                        path2 = PacketFactory.joinPath(allowBackslashInName, remotePath, remoteTarget);

                    NtlmWriter req = PacketFactory.newPacket((byte) 15);
                    req.writeString(path2, getPathEncoding());


                    NtlmWriter pkt = sendAndReceive(req, (byte) 101, 0, "Remove directory");
                    break;
                }
                case 11: {
                    // An empty target means ".". It is sent to REALPATH as is, so it resolves to
                    // the server's default directory rather than to remotePath.
                    String remotepath = remoteTarget;
                    if (remotepath == null || remotepath.length() == 0) {
                        remotepath = ".";
                    }
                    // Any other target is joined to remotePath: /home/u/ and docs give
                    // /home/u/docs, which ensureTrailingSlash turns into /home/u/docs/ before
                    // canonicalization.
                    if (remotePath != null && remotePath.length() > 0 && !remotepath.equals(".")) {
                        remotepath = PacketFactory.joinPath(allowBackslashInName, remotePath, remotepath);
                    }

                    // Without a connection, or with REALPATH off, the joined path is stored
                    // unresolved.
                    if (isConnected() && realPathEnabled) {
                        remotepath = canonicalizePath(ensureTrailingSlash(remotepath));
                    }


                    setRemotePath(remotepath);
                    // The listing belonged to the previous directory.
                    fileList.clear();
                    break;
                }

                case 7: {
                    // The new name counts as absolute when it starts with the root path; otherwise
                    // it is relative to remotePath.
                    String path2 = remoteTarget;
                    if (!remoteTarget.startsWith(PacketFactory.toPath(allowBackslashInName, rootPath)))
                        path2 = PacketFactory.joinPath(allowBackslashInName, remotePath, path2);

                    // Servers at version 1 get error 1104 before anything is sent.
                    if (negotiatedVersion == 1) {
                        String msg2 = "Server does not support renaming (version " + negotiatedVersion + ").";
                        throw new SftpException(1104, msg2);
                    }

                    // The source is always remoteFile joined to remotePath.
                    String file1 = PacketFactory.joinPath(allowBackslashInName, remotePath, remoteFile);

                    String path1 = file1;
                    NtlmWriter req = PacketFactory.newPacket((byte) 18);

                    req.writeString(path1, getPathEncoding());

                    req.writeString(path2, getPathEncoding());

                    NtlmWriter pkt = sendAndReceive(req, (byte) 101, 0, "File rename");
                    break;
                }

                case 8: {
                    listDirectory();
                    break;
                }

                case 14: {
                    String remotepath = "";
                    if (remoteTarget.startsWith(PacketFactory.toPath(allowBackslashInName, rootPath)))
                        remotepath = remoteTarget;
                    else
                        remotepath = PacketFactory.joinPath(allowBackslashInName, remotePath, remoteTarget);

                    LocalStreams remotehandle = null;
                    try {
                        // PacketFactory.openPacket chooses the open flags from currentAction 14.
                        // The handle is closed in finally only when the open succeeded.
                        remotehandle = openRemoteFile(remotepath, 0);
                    } finally {
                        if (remotehandle != null) closeRemoteFile(remotehandle.getHandle());
                    }
                    break;
                }

                case 15: {
                    checkFileHash();
                    break;
                }

                case 16: {
                    getSpaceInfo();
                    break;
                }

                case 26:
                    super.disconnect();
                    break;
                case 12: {
                    // Needs attributes from setFileAttributes; otherwise error 1100 is raised.
                    if (fileAttributes == null) {
                        throw new SftpException(1100,
                                "FileAttributes must be set to a valid value before attempting to update remote file properties.");
                    }
                    LocalStreams remotehandle = null;
                    try {
                        if (sftpChannel != null) {
                            // Keeps an existing ChannelSftp's directory and target in step with
                            // this client.
                            sftpChannel.setCurrentDir(remotePath); sftpChannel.setRemoteTarget(remoteFile);
                        }
                        // From version 4 the file is opened and FXP_FSETSTAT is sent on its
                        // handle. Older versions send FXP_SETSTAT on the joined path.
                        if (negotiatedVersion >= 4) {
                            remotehandle = openRemoteFile(remoteFile, startByte);
                        }
                        NtlmWriter req;
                        if (remotehandle != null) {
                            req = PacketFactory.newPacket((byte) 10);
                            req.writeByteString(remotehandle.getHandle());
                        } else {
                            String path = PacketFactory.joinPath(allowBackslashInName, remotePath, remoteFile);
                            req = PacketFactory.newPacket((byte) 9);
                            req.writeString(path, getPathEncoding());
                        }
                        // Writes the attributes in the layout of the negotiated version.
                        fileAttributes.writeTo(req, negotiatedVersion);
                        sendAndReceive(req, (byte) 101, 0, "Set file properties");
                    } finally {
                        // The handle opened for version 4 and later is closed even when setting
                        // the attributes failed, provided the connection is still up.
                        if (negotiatedVersion >= 4 && isConnected() && remotehandle != null) {
                            closeRemoteFile(remotehandle.getHandle());
                        }
                    }
                    // Reads the attributes again so the cache shows what the server applied.
                    fileAttributes = fetchFileAttributes(remoteFile, symLinkAttrs);
                    break;
                }
                case 13: {
                    // Fills the cache that getFileAttributes returns, using FXP_LSTAT when
                    // GetSymLinkAttrs is on.
                    fileAttributes = fetchFileAttributes(remoteFile, symLinkAttrs);
                    break;

                }
            }


        } catch (SftpException ex) {
            // The listener hears every failure; the exception is kept so that finally can decide
            // whether to rethrow it.
            reportError(ex.getCode(), ex.getMessage());
            lastException = ex;

        } finally {
            finishAction();
            synchronized (syncRoot) {
                // Every action except initialization clears remoteTarget, so a reconnect inside
                // another action keeps that action's target.
                if (currentAction != 1)
                    remoteTarget = "";
                currentAction = oldaction;

                // Errors are rethrown unless suppressErrors is set. When one is thrown, the steps
                // after this point in the finally block do not run.
                if (lastException != null && !suppressErrors) {
                    throw lastException;
                }
                processPendingMessages();
            }
            if (sftpChannel != null)
                sftpChannel.afterAction();

        }


    }

    /**
     * Sends FXP_LSTAT when useLstat is set, which describes a link itself, and FXP_STAT otherwise.
     * The FXP_ATTRS reply is parsed in the layout of the negotiated version, and relative paths
     * are joined to remotePath.
     */
    private FileAttributes fetchFileAttributes(String path, boolean useLstat) {

        if (!path.startsWith(PacketFactory.toPath(allowBackslashInName, rootPath)))
            path = PacketFactory.joinPath(allowBackslashInName, remotePath, path);


        byte msg = useLstat ? (byte) 7 : (byte) 17;
        NtlmWriter req = PacketFactory.newPacket(msg);

        req.writeString(path, getPathEncoding());


        // From version 4 the request carries a flags word, here 0xffff.
        if (negotiatedVersion >= 4)
            req.writeInt(0xffff);
        NtlmWriter pkt = sendAndReceive(req,
                (byte) 105, 0, "Get file properties");
        return new FileAttributes(pkt, negotiatedVersion);

    }

    /**
     * Asks the server for a hash of the remote file through the check-file-handle extension and
     * hashes localFile locally with the algorithm the server chose. Throws error 1109 unless both
     * hashes have the same length and bytes.
     */
    private void checkFileHash() {


        LocalStreams rf = null;
        try {
            rf = openRemoteFile(remoteFile, startByte);

            NtlmWriter req = PacketFactory.newPacket((byte) 200);
            req.writeText("check-file-handle");
            req.writeByteString(rf.getHandle());

            // The server picks from this preference list; md5 is left out in FIPS mode.
            req.writeText(fipsMode ? "sha256,sha224,sha384,sha512,sha1" : "sha256,sha224,sha384,sha512,sha1,md5");
            // Start offset, length and block size, all zero.
            req.writeLong(0L);
            req.writeLong(0L);
            req.writeInt(0);

            NtlmWriter pkt = sendAndReceive(req,
                    (byte) 201, 0, "Check file hash");

            // The reply names the chosen algorithm, and every remaining byte is taken as the hash.
            String algorithm = pkt.readText();
            byte[] serverhash = pkt.readBytes(pkt.remaining());

            DigestCalculator dc = new DigestCalculator();
            try {
                java.io.File f = new java.io.File(localFile);
                long size = f.length();

                // The local file is hashed from offset 0 over its full length; a read failure
                // becomes error 305.
                dc.setValue(PacketFactory.hashFile(localFile, 0L, size, algorithm));

            } catch (Exception e) {
                throw new SftpException(305, "Cannot read LocalFile: " + SftpException.describe(e));
            }

            // Hashes of different lengths count as a mismatch without any byte comparison.
            if (dc.length() == serverhash.length) {
                boolean done = true;
                for (int i = 0; i < serverhash.length; i++) {

                    if (dc.byteAt(i) != serverhash[i]) {
                        done = false;
                        break;
                    }

                }
                if (done) return;
            }
            throw new SftpException(1109, "Hashes do not match. The remote file is different from the localfile.");

        } finally {

            // The remote handle is closed whether the hashes matched or not.
            if (rf != null)
                closeRemoteFile(rf.getHandle());
        }
    }

    private void getSpaceInfo() {

        NtlmWriter req = PacketFactory.newPacket((byte) 200);
        req.writeText("statvfs@openssh.com");

        req.writeText(remotePath);
        NtlmWriter pkt = new NtlmWriter();
        try {
            pkt = sendAndReceive(req,
                    (byte) 201, 0, "Statvfs");

            long bsize, frsize, nblocks, bfree, bavail,
                    files, ffree, favail, fsid, flag, namemax = 0;
            // The statvfs reply is eleven 64-bit values in this order; all are read, so a short
            // reply fails here.
            bsize = pkt.readLong();
            frsize = pkt.readLong();
            nblocks = pkt.readLong();
            bfree = pkt.readLong();
            bavail = pkt.readLong();
            files = pkt.readLong();
            ffree = pkt.readLong();
            favail = pkt.readLong();
            fsid = pkt.readLong();
            flag = pkt.readLong();
            namemax = pkt.readLong();
            // Both figures are block counts times the fragment size: 1000 blocks of 4096 bytes
            // give a total of 4096000.
            freeSpace = bfree * frsize;
            totalSpace = nblocks * frsize;
            // Success skips the fallback extension.
            return;
        } catch (Exception ex) {
            totalSpace = freeSpace = 0;
            // The failure is reported, and the second extension is tried next.
            reportError(SftpException.codeOf(ex), SftpException.describe(ex));

        }


        req = PacketFactory.newPacket((byte) 200);
        req.writeText("space-available");

        req.writeText(remotePath);
        pkt = new NtlmWriter();
        try {
            pkt = sendAndReceive(req,
                    (byte) 201, 0, "Query avaliable space");
        } catch (Exception exx) {

            totalSpace = freeSpace = 0;
            reportError(SftpException.codeOf(exx), SftpException.describe(exx));
            return;
        }
        try {

            long bytesOnDevice, unusedBytesOnDevice, bytesAvailableToUser, unusedBytesAvailableToUser, internalUnusedBytesPerAllocationUnit;
            bytesOnDevice = unusedBytesOnDevice = bytesAvailableToUser = unusedBytesAvailableToUser = internalUnusedBytesPerAllocationUnit = 0;
            bytesOnDevice = pkt.readLong();
            unusedBytesOnDevice = pkt.readLong();
            bytesAvailableToUser = pkt.readLong();
            unusedBytesAvailableToUser = pkt.readLong();
            internalUnusedBytesPerAllocationUnit = pkt.readInt();

            // Each figure prefers the device value and falls back to the per-user value when the
            // device value is zero or less.
            freeSpace = unusedBytesOnDevice > 0 ? unusedBytesOnDevice : unusedBytesAvailableToUser;
            totalSpace = bytesOnDevice > 0 ? bytesOnDevice : bytesAvailableToUser;
        } catch (Exception ex) {
            // A reply that cannot be parsed leaves both values at zero without a report.
            totalSpace = freeSpace = 0;
            return;
        }
    }


    /**
     * Sends a request and returns the reply that matches it. The id passed to receivePacket is the
     * one sendPacket has just assigned.
     */
    private NtlmWriter sendAndReceive(NtlmWriter req, byte replypkttype, int statuscode, String operation) {
        try {
            synchronized (syncRoot) {
                waitingForResponse = true;
                // Cleared so that a caller accepting a status sees only the status of this reply.
                lastStatusCode = 0;
            }

            sendPacket(req);

            return receivePacket(replypkttype, statuscode, requestId, operation);
        } finally {
            // Waiters on syncRoot are woken whether or not the exchange succeeded.
            synchronized (syncRoot) {
                waitingForResponse = false;
                CollectionUtil.notifyLock(syncRoot);
            }
        }
    }

    /**
     * The hex text must hold the whole body, starting with the type byte. sendPacket fills in the
     * zero length prefix and, unless the type is 1, overwrites the next four bytes with a fresh
     * request id.
     */
    private String sendRawPacket(String sftppacket) {
        byte[] packetbytes = fromHexString(sftppacket);

        NtlmWriter packet = new NtlmWriter();
        packet.writeInt(0);
        packet.writeBytes(packetbytes);

        // Type 0 with status -1 skips the type and status checks, so any reply with the matching
        // request id is returned.
        NtlmWriter reply = sendAndReceive(packet, (byte) 0, -1, "");
        return toHexString(reply.toBytes());
    }

    @Override
    protected boolean isKexComplete() {
        // Also false during a key re-exchange, so sendPacket holds new packets until it ends.
        return super.isKexComplete() && !reexchanging;
    }

    private void sendPacket(NtlmWriter message) {
        synchronized (syncRoot) {
            // Waits first for any other sender, then for key exchange to be complete.
            while (sendingPacket)
                waitForEvent();

            if (!sendingPacket)
                while (!isKexComplete())
                    waitForEvent();


            sendingPacket = true;
        }

        try {
            // Fill in the length prefix and, except for FXP_INIT, the request id.
            message.putInt(0, (long) (message.size() - 4));
            // The prefix does not count itself, so a 13-byte buffer gets length 9. The id is
            // incremented before use, so the first request after a reset gets id 1.
            if (message.byteAt(4) != 1) {
                message.putInt(5, (long) ++requestId);
            }
            channel.write(message.getBuffer(), 0, message.size());
        } finally {
            // The packet is logged even when the write fails. The flag is cleared and the waiters
            // woken in every case.
            logPacket(message, true);
            synchronized (syncRoot) {
                sendingPacket = false;
                CollectionUtil.notifyLock(syncRoot);

            }
        }
    }

    /**
     * Waits on syncRoot until a reply is queued, then takes the oldest one and checks it. Except
     * for FXP_VERSION, its request id must equal responseCode. Unless statusCode is -1, a status
     * reply must carry 0 or statusCode, and any other reply must be of packetType.
     */
    protected NtlmWriter receivePacket(int packetType, int statusCode, int responseCode, String operation) {
        synchronized (syncRoot) {
            waitingForResponse = true;
            try {
                while (responseQueue.size() == 0) {
                    waitForEvent();

                    // A connection lost during the wait ends it with error 1001.
                    if (!isConnected()) {
                        throw new SftpException(1001, "Encountered error while waiting for packet: server disconnected.");
                    }
                }
            } finally {
                waitingForResponse = false;
                CollectionUtil.notifyLock(syncRoot);
            }
        }

        // Replies are taken strictly in arrival order.
        NtlmWriter packet = (NtlmWriter) responseQueue.elementAt(0);
        responseQueue.removeElementAt(0);

        int responseType = getPacketType(packet);
        try {
            if (responseType != 2) {
                lastResponseId = packet.readInt();

                // A mismatch raises error 1105. The pipelined loops call only when the front
                // reply's id is the one they expect.
                if (lastResponseId != responseCode) {
                    String e = operation + " failed: received invalid response from server (expected response id " + responseCode + "; received " + lastResponseId + ").";
                    throw new SftpException(1105, e);
                }
            }

            if (statusCode != -1) {
                // An accepted status goes back to the caller, who reads lastStatusCode.
                // listDirectory passes 1 so that end of file ends its loop; canonicalizePath
                // passes 2 so that a missing path gets its own message.
                if (responseType == 101) {
                    lastStatusCode = packet.readInt();
                    if (lastStatusCode != 0 && lastStatusCode != statusCode) {
                        String errorMessage = null;
                        // From version 3 status replies carry a message; older ones get a text
                        // chosen by the code.
                        if (negotiatedVersion > 2) {
                            errorMessage = packet.readString(getPathEncoding());
                        } else {
                            errorMessage = PacketFactory.statusMessage(lastStatusCode);
                        }

                        // For example, a failed delete with status 2 and message "No such file"
                        // gives "File delete failed [2]: No such file." as error 1103.
                        String e = operation + " failed [" + lastStatusCode + "]";
                        if (errorMessage != null && errorMessage.length() > 0) {
                            e += ": " + errorMessage;
                        }
                        if (!e.endsWith("."))
                            e += ".";
                        throw new SftpException(1103, e);
                    }
                } else if (responseType != packetType) {
                    String e = operation + " failed: received invalid response from server (expected response type " + packetType + "; received " + responseType + ").";
                    throw new SftpException(1105, e);
                }
            }

            // Wait until the channel window has room again.
            while (channel.getRemoteWindow() <= 0L) {
                waitForEvent();
            }
        } finally {
            // Every reply taken from the queue is logged, even when a check fails. On return, the
            // read position is past the request id and, for a status, past the status code.
            logPacket(packet, false);
        }

        return packet;
    }

    /**
     * Does nothing without a connection or for EMPTY_HANDLE. Otherwise it sends FXP_CLOSE and
     * requires status 0.
     */
    private void closeHandle(byte[] handle) {
        if (!isConnected())
            return;
        if (!DigestCalculator.sameBytes(handle, EMPTY_HANDLE)) {
            NtlmWriter packet = PacketFactory.newPacket((byte) 4);
            packet.writeByteString(handle);
            sendAndReceive(packet, (byte) 101, 0, "Close file handle");
        }
    }

    /**
     * Runs in the finally block of each transfer loop. It closes each local stream still open,
     * then the remote handle when one was assigned and the connection is up.
     */
    private void closeTransfers(Vector transfers) {
        for (int i = 0; i < transfers.size(); ++i) {
            LocalStreams rf = (LocalStreams) transfers.get(i);
            if (!rf.isClosed()) {
                rf.close();
            }
            if (rf.getHandle() != null && rf.getHandle().length > 0 &&
                    isConnected()) {
                closeRemoteFile(rf.getHandle());
            }
        }
    }

    /**
     * Keeps the directory handle in the single remoteHandle field, so only one directory can be
     * open at a time on this path.
     */
    public void openDirectory(String path) {
        if (useSftpChannel) {
            sftpChannel.openDirectory(path);
        } else {
            NtlmWriter packet = PacketFactory.newPacket((byte) 11);
            packet.writeString(path, getPathEncoding());
            remoteHandle = sendAndReceive(packet, (byte) 102, 0, "Open remote directory").readByteString();
        }
    }

    /**
     * Resets remoteHandle afterwards, so a later close does nothing.
     */
    public void closeDirectory() {
        if (useSftpChannel)
            sftpChannel.closeOpenedHandle();
        else {
            closeHandle(remoteHandle);
            remoteHandle = EMPTY_HANDLE;
        }
    }

    /**
     * Reads remotePath in FXP_READDIR rounds until a status reply ends the listing. Each name is
     * checked against the masks, and matching entries go to addEntry. The directory handle is
     * closed even on failure.
     */
    private void listDirectory() {
        fileList.clear();
        if (remotePath == null || remotePath.length() == 0) {
            throw new SftpException(1106, "You must set RemotePath before attempting to list the directory.");
        }

        openDirectory(remotePath);
        try {
            // The start and end of the listing are reported with action code 1 and the directory
            // as the remote name.
            reportStart(1, "", remotePath);

            boolean done = false;
            do {
                // An abort can stop the listing between rounds with error 301.
                checkInterrupt();
                NtlmWriter packet = PacketFactory.newPacket((byte) 12);
                packet.writeByteString(remoteHandle);
                // Status 1 is accepted as the end of the listing; any other failing status stops
                // it with an error.
                NtlmWriter reply = sendAndReceive(packet, (byte) 104, 1, "Read remote directory");
                if (getPacketType(reply) == 104) {
                    int count = reply.readInt();

                    for (int i = 0; i < count; i++) {
                        String filename = reply.readString(getPathEncoding());

                        String longName = filename;

                        // Up to version 3 each name is followed by a long display name. Later
                        // versions send none, so the file name stands in for it.
                        if (negotiatedVersion <= 3)
                            longName = reply.readString(getPathEncoding());

                        FileAttributes filedata = new FileAttributes(reply, negotiatedVersion);

                        currentEntryAttrs = filedata;
                        SftpDirEntry entry = new SftpDirEntry(
                                longName,
                                filename,
                                filedata.isDirectory,
                                filedata.isSymlink,
                                filedata.size,
                                PacketFactory.formatTime(filedata.modifyTime, fileTimeFormat, "MM/dd/yyyy HH:mm:ss")
                        );


                        // With delimiter ";", mask "*.txt;*.log" and exclude mask "old*", the
                        // entry a.txt is kept while old.log and b.doc are dropped. With neither
                        // mask set, every entry is kept.
                        boolean fitsfilemask = true;
                        if (StringUtil.isEmpty(this.remoteFile) && StringUtil.isEmpty(this.excludeFileMask)) {
                            fitsfilemask = true;
                        } else {
                            if (!StringUtil.isEmpty(this.fileMaskDelimiter)) {
                                fitsfilemask = false;
                                if (!StringUtil.isEmpty(this.remoteFile)) {

                                    // If more than one mask has been supplied, apply every item separately.
                                    String[] filemasks = StringUtil.splitMasks(this.remoteFile, this.fileMaskDelimiter, true);
                                    // Stops at the first mask that matches.
                                    for (int x = 0; x < filemasks.length && !fitsfilemask; x++) {
                                        fitsfilemask = GlobMatcher.matches(filename, filemasks[x], ignoreFileMaskCasing);

                                    }
                                } else {
                                    fitsfilemask = true;
                                }
                                if (!StringUtil.isEmpty(this.excludeFileMask)) {
                                    // Drop entries that match any of the exclude masks.
                                    String[] excludemasks = StringUtil.splitMasks(this.excludeFileMask, this.fileMaskDelimiter, true);
                                    boolean remove = false;
                                    for (int x = 0; x < excludemasks.length && !remove; x++) {

                                        remove = GlobMatcher.matches(filename, excludemasks[x], ignoreFileMaskCasing);
                                        if (remove) {
                                            fitsfilemask = false;
                                            break;
                                        }
                                    }
                                }

                            } else {
                                fitsfilemask = false;
                                if (!StringUtil.isEmpty(this.remoteFile)) {
                                    // Without a delimiter, the whole remoteFile is one mask and
                                    // excludeFileMask is one exclude mask.
                                    fitsfilemask = GlobMatcher.matches(filename, this.remoteFile, ignoreFileMaskCasing);
                                } else {
                                    fitsfilemask = true;
                                }
                                // Drop entries that match the exclude mask.
                                if (!StringUtil.isEmpty(this.excludeFileMask) && GlobMatcher.matches(filename, this.excludeFileMask, ignoreFileMaskCasing)) {
                                    fitsfilemask = false;
                                }
                            }
                        }

                        if (fitsfilemask) {

                            // addEntry can still drop the entry through ignoreEntries.
                            addEntry(entry);
                        }

                        // Cleared so that Attr queries outside the callback return their empty
                        // values.
                        currentEntryAttrs = null;
                    }

                } else if (getPacketType(reply) == 101) {
                    // A status reply that passed receivePacket's check ends the loop.
                    done = true;
                }
            } while (!done);
        } finally {
            closeDirectory();
        }
        // Reached only when the listing finished without error.
        reportDone(1, "", remotePath);
    }

    /**
     * Opens a remote file for the current action and returns a LocalStreams. It holds the handle,
     * the start position, the data limit and, when fetched, the remote size and times.
     */
    private LocalStreams openRemoteFile(String remoteFile, long startByte) {

        if (remoteFile.length() == 0)
            throw new SftpException(1107, "You must set RemoteFile before attempting a download or upload.");

        // Fetch the existing remote attributes for downloads and for resumed uploads of existing files.
        FileAttributes attrs = null;
        // The && binds tighter than ||, so attributes are fetched for every download, and for a
        // resumed upload only when the file exists.
        if (currentAction == 3 || currentAction == 5
                && remoteFileExists(remoteFile)) {
            attrs = fetchFileAttributes(remoteFile, false);
        }

        // PacketFactory.openPacket works out the open flags and path from the action, start byte,
        // version, mode and overwrite setting.
        NtlmWriter packet = PacketFactory.openPacket(remotePath, remoteFile, currentAction,
                startByte, negotiatedVersion, transferMode,
                overwrite, allowBackslashInName,
                rootPath, getPathEncoding());

        NtlmWriter reply = sendAndReceive(packet,
                (byte) 102, 0, "Open remote file");

        LocalStreams rf = new LocalStreams(remoteFile, reply.readByteString());

        // A resume writes from the remote file's current size: for a 1000-byte remote file the
        // next write goes to offset 1000. Otherwise the transfer starts at startByte.
        if (currentAction == 5 && attrs != null)
            rf.setPosition(attrs.size);
        else
            rf.setPosition(startByte);

        rf.dataLimit = transferredDataLimit;

        if (attrs != null) {
            rf.setSize(attrs.size);
            rf.setModifiedTime(attrs.modifyTime);
            rf.setAccessTime(attrs.accessTime);
            rf.setCreationTime(attrs.createTime);
        }

        return rf;
    }

    public void closeRemoteFile(byte[] handle) throws SftpException {
        if (!useSftpChannel)
            closeHandle(handle);
        else
            sftpChannel.closeHandle(handle);

    }

    /**
     * Moves queued pairs into transfers until the pair list is empty or simultaneousTransferLimit
     * is reached. A pair that fails to open is reported with both names and dropped, and the loop
     * goes on with the next pair.
     */
    private void queueTransfers(Vector transfers)
            throws SftpException {
        synchronized (syncRoot) {
            while (pendingPairs.size() >= 2
                    && transfers.size() < simultaneousTransferLimit) {
                if (!isConnected()) {
                    throw new SftpException(32000, "Connection closed unexpectedly.");
                }


                String remotefile = (String) pendingPairs.get(0);
                String localfile = (String) pendingPairs.get(1);
                pendingPairs.removeElementAt(0);
                pendingPairs.removeElementAt(0);

                LocalStreams transfer = null;
                try {
                    // Downloads open the remote file at offset 0 and then the local output file.
                    if (currentAction == 3) {
                        transfer = openRemoteFile(remotefile, 0);

                        transfer.openOutputFile(localfile, overwrite);
                        reportStart(1, transfer.getLocalFile(), transfer.getRemoteFile());
                    } else {
                        long[] filesize = {0};
                        InputStream fs = null;

                        try {
                            // Uploads open the local file first. If the remote open then fails,
                            // the local stream is closed before the error is reported.
                            fs = LocalStreams.openInputFile(localfile, filesize, 0L);
                            transfer = openRemoteFile(remotefile, 0);
                            transfer.openInput(localfile, fs, true);
                            transfer.setSize(filesize[0]);
                            reportStart(0, transfer.getLocalFile(), transfer.getRemoteFile());
                        } catch (SftpException ex) {
                            if (fs != null) {
                                try {
                                    fs.close();
                                } catch (IOException exe) {
                                }
                            }
                            throw ex;
                        }
                    }

                    if (transfer != null)
                        transfers.add(transfer);
                } catch (SftpException ex) {
                    reportError(ex.getCode(), ex.getMessage(), localfile, remotefile);
                }
            }
        }
    }

    /**
     * Needs version 3 or above. The exchange accepts status 2, which is then turned into error
     * 1106 naming the path.
     */
    private String readLink(String path) {
        if (negotiatedVersion < 3)
            throw new SftpException(1103, "Not supported for SFTP version " + negotiatedVersion);

        NtlmWriter packet = PacketFactory.newPacket((byte) 19);
        packet.writeString(path, getPathEncoding());
        NtlmWriter reply = sendAndReceive(packet, (byte) 104, 2, "Read link.");
        if (lastStatusCode == 2) {
            String msg2 = "Cannot resolve symbol link \"" + path + "\": link target does not exist.";
            throw new SftpException(1106, msg2);
        }
        // Skips the name count and returns the first name, which is the link target.
        reply.readInt();
        return reply.readString(getPathEncoding());
    }

    /**
     * Downloads with several outstanding read requests per file.
     */
    private void downloadFilesAsync() {
        // Download state numbers: 0 sends FXP_STAT and 2 waits for its attributes; 3 sends
        // FXP_OPEN and 4 waits for the handle. 5 keeps reads in flight, 6 sends FXP_CLOSE and 7
        // waits for the close status. 10 means finished, and 1 marks a transfer whose local side
        // has closed.
        Vector transfers = new Vector();
        LocalStreams transfer = null;
        boolean singleFile = false;
        synchronized (syncRoot) {
            // With no queued pairs, the single localFile or the caller's output stream is the only
            // transfer, and its errors are thrown instead of reported.
            if (pendingPairs.size() <= 0) {
                singleFile = true;

                // The handle stays null until the open reply arrives in state 4.
                transfer = new LocalStreams(remoteFile, null);
                transfer.dataLimit = transferredDataLimit;
                transfer.setPosition(startByte);
                transfer.setLocalFile(localFile);
                transfer.setRemoteFile(remoteFile);
                transfer.state.setMaxOutstanding(maxOutstandingPackets);
                // useFxpStat decides whether the size and times are looked up before opening.
                if (useFxpStat) {
                    transfer.state.setState(0);
                } else {
                    transfer.state.setState(3);
                }


                try {
                    if (localOutput != null)
                        transfer.openOutput(localOutput, autoCloseStreams);
                    else
                        transfer.openOutputFile(localFile, overwrite);
                } catch (SftpException ex) {
                    // If the local side cannot be opened, what was opened is closed and the error
                    // thrown before anything is sent.
                    try {
                        transfer.close();
                    } catch (SftpException e2) {
                    }
                    throw ex;
                }
                transfers.add(transfer);
                reportStart(1, transfer.getLocalFile(), transfer.getRemoteFile());
                // startByte is used once; it has already become the transfer's position.
                startByte = 0;
            }
        }


        if (!isConnected()) {
            throw new SftpException(32000, "Connection closed unexpectedly.");
        }

        synchronized (syncRoot) {
            try {

                // Each pass tops up the running transfers from the queue and lets each transfer
                // send at most one request and take at most one reply. It then drops finished
                // transfers.
                while (pendingPairs.size() > 0 ||
                        transfers.size() > 0) {
                    if (pendingPairs.size() > 0) {
                        // After an abort no new pairs start, and the loop ends once no transfers
                        // are running.
                        if (interrupted && transfers.size() == 0) {
                            break;
                        }

                        while (!interrupted && pendingPairs.size() >= 2 && transfers.size() < simultaneousTransferLimit) {
                            if (!isConnected()) {
                                throw new SftpException(32000, "Connection closed unexpectedly.");
                            }


                            String remotefile = (String) pendingPairs.get(0);
                            String localfile = (String) pendingPairs.get(1);
                            pendingPairs.removeElementAt(0);
                            pendingPairs.removeElementAt(0);

                            try {

                                transfer = new LocalStreams(remotefile, null);
                                transfer.setLocalFile(localfile);
                                transfer.setRemoteFile(remotefile);
                                transfer.state.setMaxOutstanding(maxOutstandingPackets);
                                if (useFxpStat) {
                                    transfer.state.setState(0);
                                } else {
                                    transfer.state.setState(3);
                                }


                                // A local open failure is reported for this pair only, and the
                                // loop goes on with the next pair.
                                transfer.openOutputFile(localfile, overwrite);
                                reportStart(1, transfer.getLocalFile(), transfer.getRemoteFile());

                                if (transfer != null)
                                    transfers.add(transfer);
                            } catch (SftpException ex) {
                                reportError(ex.getCode(), ex.getMessage(), localfile, remotefile);
                            }
                        }
                    }

                    for (int i = 0; i < transfers.size(); ++i) {
                        // A lost connection ends the whole download with error 32000.
                        if (!isConnected()) {
                            throw new SftpException(32000, "Connection closed unexpectedly.");
                        }


                        transfer = (LocalStreams) transfers.get(i);

                        if (transfer.isClosed()) {
                            transfer.state.setState(1);
                        } else {
                            // Transfer is being aborted: close files that are open, drop those that are not.
                            if (interrupted && !transfer.state.isWindowFull()) {
                                // States 4 and 5, opening or reading, move to close. States up to
                                // 3, before any open request, finish at once.
                                if (3 < transfer.state.getState()
                                        && transfer.state.getState() < 6) {
                                    transfer.state.setState(6);
                                } else if (transfer.state.getState() <= 3) {
                                    transfer.state.setState(10);
                                }
                            }

                            // Each send below happens only while the transfer's window of
                            // outstanding requests has room, and records the new request id.
                            if (transfer.state.getState() == 0 && !transfer.state.isWindowFull()) {
                                // Retrieve the remote file's attributes first.

                                if (transfer.getRemoteFile().length() == 0) {
                                    throw new SftpException(1107, "You must set RemoteFile before attempting a download or upload.");
                                }
                                String path2 = transfer.getRemoteFile();
                                // Relative remote names are joined to remotePath.
                                if (!path2.startsWith(PacketFactory.toPath(allowBackslashInName, rootPath))) {
                                    path2 = PacketFactory.joinPath(allowBackslashInName, remotePath, transfer.getRemoteFile());
                                }
                                NtlmWriter req = PacketFactory.newPacket((byte) 17);
                                req.writeString(path2, getPathEncoding());

                                if (negotiatedVersion >= 4) {
                                    req.writeInt(0xffff);
                                }

                                sendPacket(req);
                                transfer.state.addRequest(requestId);
                                transfer.state.setState(2);
                            } else if (transfer.state.getState() == 3 && !transfer.state.isWindowFull()) {
                                // Open the remote file.
                                NtlmWriter packet = PacketFactory.openPacket(remotePath, transfer.getRemoteFile(), currentAction,
                                        startByte, negotiatedVersion, transferMode,
                                        overwrite, allowBackslashInName,
                                        rootPath, getPathEncoding());

                                sendPacket(packet);
                                transfer.state.addRequest(requestId);
                                transfer.state.setState(4);
                            } else if (transfer.state.getState() == 5 && !transfer.state.isWindowFull()) {
                                // Request the next block while the window has room.
                                long offset = transfer.getPosition() + transfer.state.getOutstanding() * maxFileData;
                                // Reads run ahead of the position by one block per outstanding
                                // request: position 65536 with two outstanding at 32768 bytes asks
                                // for offset 131072. A read is sent while the offset lies within
                                // the known size, or as a single probe when the size is unknown or
                                // passed and nothing is outstanding. With size 100000, position
                                // 98304 and one read outstanding, offset 131072 sends nothing.
                                if ((transfer.getSize() == 0
                                        || offset > transfer.getSize())
                                        && transfer.state.getOutstanding() == 0
                                        || offset <= transfer.getSize()) {
                                    NtlmWriter req = PacketFactory.newPacket((byte) 5);
                                    req.writeByteString(transfer.getHandle());
                                    req.writeLong(offset);
                                    req.writeInt(maxFileData);

                                    sendPacket(req);
                                    transfer.state.addRequest(requestId);
                                }
                            } else if (transfer.state.getState() == 6 && !transfer.state.isWindowFull()) {
                                // Close the remote file.
                                NtlmWriter req = PacketFactory.newPacket((byte) 4);

                                req.writeByteString(transfer.getHandle());
                                sendPacket(req);
                                transfer.state.addRequest(requestId);
                                transfer.state.setState(7);
                            }

                            // Lets incoming channel data arrive before the queue is checked.
                            waitForEvent();


                            SftpException thrown = null;
                            try {
                                if (responseQueue.size() > 0) {
                                    NtlmWriter reply = null;
                                    // Finds the transfer that owns the oldest outstanding request
                                    // across all transfers, because the code expects replies in
                                    // request order.
                                    int minreqid = requestId;
                                    for (int j = 0; j < transfers.size(); ++j) {
                                        LocalStreams tempts = (LocalStreams) transfers.get(j);
                                        if (tempts.state.getOutstanding() > 0 && tempts.state.getOldestRequest() < minreqid) {
                                            transfer = tempts;
                                            minreqid = tempts.state.getOldestRequest();
                                        }
                                    }
                                    NtlmWriter currentResponse = (NtlmWriter) responseQueue.get(0);
                                    // If the front reply's id, read just after its type byte, is
                                    // newer than the oldest outstanding request, nothing is taken,
                                    // and the loop moves on to the next transfer.
                                    if (currentResponse.intAt(1) > minreqid) {
                                        continue;
                                    }

                                    if (transfer.state.getState() == 2) {
                                        // Attributes arrive before the open, so size and times can
                                        // be copied once the handle comes back.
                                        reply = receivePacket(105, 0, minreqid, "Get file properties");
                                        transfer.state.attributes = new FileAttributes(reply, negotiatedVersion);
                                        transfer.state.removeRequest(minreqid);
                                        transfer.state.setState(3);
                                    } else if (transfer.state.getState() == 4) {
                                        reply = receivePacket(102, 0, minreqid, "Open remote file");
                                        transfer.setHandle(reply.readByteString());
                                        if (transfer.state.attributes != null) {
                                            transfer.setSize(transfer.state.attributes.size);
                                            transfer.setModifiedTime(transfer.state.attributes.modifyTime);
                                            transfer.setAccessTime(transfer.state.attributes.accessTime);
                                            transfer.setCreationTime(transfer.state.attributes.createTime);
                                        }

                                        transfer.state.removeRequest(minreqid);
                                        transfer.state.setState(5);
                                    } else if (transfer.state.getState() == 5) {
                                        // Status 1, end of file, is accepted and moves the
                                        // transfer to close.
                                        reply = receivePacket(103, 1, minreqid, "Read remote file");
                                        transfer.state.removeRequest(minreqid);
                                        if (getPacketType(reply) == 103) {
                                            boolean limitReached = false;
                                            byte[] data = reply.readByteString();
                                            // Caps the received total at dataLimit: with a limit
                                            // of 100000 and 98304 bytes received, a 32768-byte
                                            // block is cut to 1696 bytes, and the transfer then
                                            // closes.
                                            if (transfer.dataLimit > 0 && (data.length + transfer.getReceived()) > transfer.dataLimit) {
                                                data = StringUtil.subArray(data, 0,
                                                        (int) (transfer.dataLimit - transfer.getReceived()));
                                                limitReached = true;
                                            }
                                            // Position and counters grow by the bytes kept,
                                            // counted before any line ending conversion.
                                            transfer.setPosition(transfer.getPosition() + data.length);
                                            transfer.addReceived(data.length);
                                            OutputStream os = transfer.getOutputStream();
                                            if (os != null) {
                                                // ASCII downloads rewrite server line endings to
                                                // local ones when the two differ.
                                                if (transferMode == 1 && PacketFactory.eolDiffers(localEol, serverEol)) {
                                                    PacketFactory.writeConverted(os, data, serverEol, localEol);
                                                } else {
                                                    os.write(data);
                                                }
                                            }
                                            // Percent is position over remote size: 50000 of
                                            // 200000 gives 25. It is -1 when the size is unknown.
                                            int percentcomplete = (transfer.getSize() != 0) ?
                                                    (int) ((((double) transfer.getPosition()) / ((double) transfer.getSize())) * ((double) 100))
                                                    : -1;
                                            // The listener may set the flag to cancel; a reached
                                            // limit sets it in advance.
                                            boolean[] cancel = {limitReached};
                                            reportTransfer(1, transfer.getLocalFile(), transfer.getRemoteFile(), transfer.getPosition(), percentcomplete, data, cancel);
                                            if (cancel[0]) {
                                                transfer.state.setState(6);
                                            }

                                        } else if (getPacketType(reply) == 101 && lastStatusCode == 1) {
                                            // End of file reached.
                                            transfer.state.setState(6);
                                        }
                                    } else if (transfer.state.getState() == 7) {
                                        // A status 0 or 1 reply finishes the transfer once none of
                                        // its other requests are outstanding.
                                        reply = receivePacket(103, 1, minreqid, "Close file handle");
                                        transfer.state.removeRequest(minreqid);
                                        if (getPacketType(reply) == 101 && transfer.state.getOutstanding() == 0) {
                                            transfer.state.setState(10);
                                        }
                                    }
                                }
                            } catch (SftpException e) {
                                thrown = e;
                            } catch (IOException ex) {
                                String msg = "Cannot write LocalFile: " + SftpException.describe(ex);
                                thrown = new SftpException(304, msg);
                            }

                            boolean complete = false;
                            // Finished or failed transfers close their local side here.
                            if (transfer.state.getState() == 10 || thrown != null) {
                                // Local file may also need to be closed if error occurred:
                                transfer.close();
                                // Error 1103, which receivePacket raises for a failing status,
                                // deletes the partial local file.
                                if (thrown != null && thrown.getCode() == 1103) {
                                    java.io.File f = new java.io.File(transfer.getLocalFile());
                                    //remove incomplete download.
                                    f.delete();
                                }

                                complete = true;
                            }
                            if (thrown != null) {

                                // A single-file download throws. In a multi-file run the error is
                                // reported with both names, and the other transfers go on.
                                if (singleFile)
                                    throw thrown;
                                reportError(thrown.getCode(), thrown.getMessage(), transfer.getLocalFile(), transfer.getRemoteFile());
                            } else if (complete) {
                                reportDone(1, transfer.getLocalFile(), transfer.getRemoteFile());
                                // Only the modification time is applied to the local file.
                                if (preserveFileTime) {
                                    setLocalFileTimes(transfer.getLocalFile(), transfer.getModifiedTime(), transfer.getAccessTime(), transfer.getCreationTime());
                                }

                            }
                        }

                    }

                    // Remove finished transfers.
                    int k = 0;
                    while (k < transfers.size()) {
                        transfer = (LocalStreams) transfers.get(k);
                        // A transfer stays while it is not closed and not in state 10 or 1.
                        if (!transfer.isClosed()
                                && transfer.state.getState() != 10
                                && transfer.state.getState() != 1) {
                            k++;
                            continue;
                        }
                        transfers.removeElementAt(k);
                    }
                }
                // An abort that ended the loop early comes out here as error 301.
                checkInterrupt();
            } finally {
                // Local streams and remote handles are closed even when the loop threw.
                closeTransfers(transfers);
            }
        }
    }

    /**
     * Downloads one block per request and waits for each reply.
     */
    private void downloadFiles() {
        // Sends one FXP_READ per transfer per pass and waits for its reply before the next, so
        // each file has at most one request outstanding.
        Vector transfers = new Vector();
        boolean singleFile = false;
        LocalStreams transfer;

        boolean initiated = false;
        synchronized (syncRoot) {
            if (pendingPairs.size() > 0) {
                // Queued pairs are opened here; with none, the single remote file is opened at
                // startByte straight away.
                queueTransfers(transfers);
            } else {
                singleFile = true;
                initiated = true;
                transfer = openRemoteFile(remoteFile, startByte);
                transfer.dataLimit = transferredDataLimit;
                try {
                    if (localOutput != null) {
                        transfer.openOutput(localOutput, autoCloseStreams);
                    } else {
                        transfer.openOutputFile(localFile, overwrite);
                    }
                } catch (SftpException ex) {
                    // If the local side cannot be opened, both sides are closed before the error
                    // is rethrown.
                    try {
                        transfer.close();
                        closeRemoteFile(transfer.getHandle());
                    } catch (SftpException e2) {
                    }
                    throw ex;
                }
                transfers.add(transfer);
                reportStart(1, transfer.getLocalFile(), transfer.getRemoteFile());
                startByte = 0;
            }
        }

        if (!isConnected()) {
            throw new SftpException(32000, "Connection closed unexpectedly.");
        }

        synchronized (syncRoot) {
            try {
                while (true) {
                    boolean isDisconnected = false;

                    for (int i = 0; i < transfers.size(); ++i) {
                        if (!isConnected()) {
                            throw new SftpException(32000, "Connection closed unexpectedly.");
                        }

                        // Every block checks for an abort and lets pending messages be handled.
                        checkInterrupt();

                        processPendingMessages();

                        transfer = (LocalStreams) transfers.get(i);

                        if (transfer.isClosed())
                            isDisconnected = true;
                        else {
                            SftpException thrown = null;
                            boolean complete = false;
                            try {

                                NtlmWriter req = PacketFactory.newPacket((byte) 5);
                                req.writeByteString(transfer.getHandle());

                                // Reads always start at the transfer's current position, which
                                // grows by each block kept.
                                req.writeLong(transfer.getPosition());

                                req.writeInt(maxFileData);

                                NtlmWriter reply = sendAndReceive(
                                        req, (byte) 103, 1, "Read remote file");

                                if (getPacketType(reply) == 103) {
                                    boolean limitReached = false;
                                    byte[] data = reply.readByteString();
                                    if (transfer.dataLimit > 0 && (data.length + transfer.getReceived()) > transfer.dataLimit) {
                                        data = StringUtil.subArray(data, 0,
                                                (int) (transfer.dataLimit - transfer.getReceived()));
                                        limitReached = true;
                                    }
                                    transfer.setPosition(transfer.getPosition() + data.length);
                                    transfer.addReceived(data.length);
                                    OutputStream os = transfer.getOutputStream();
                                    if (os != null) {
                                        if (transferMode == 1 &&
                                                PacketFactory.eolDiffers(localEol, serverEol)) {
                                            PacketFactory.writeConverted(os, data, serverEol, localEol);
                                        } else {
                                            os.write(data);
                                        }
                                    }
                                    int percentcomplete = (transfer.getSize() != 0) ?
                                            (int) ((((double) transfer.getPosition()) / ((double) transfer.getSize())) * ((double) 100))
                                            : -1;
                                    boolean[] cancel = {limitReached};
                                    reportTransfer(1, transfer.getLocalFile(), transfer.getRemoteFile(), transfer.getPosition(), percentcomplete, data, cancel);
                                    // A cancel from the listener, or a reached data limit,
                                    // finishes the transfer.
                                    complete = cancel[0];
                                } else if (getPacketType(reply) == 101) {
                                    // Status 1 marks the end of the file.
                                    complete = lastStatusCode == 1;
                                }
                            } catch (SftpException ex) {
                                thrown = ex;
                            } catch (IOException ex) {
                                String msg = "Cannot write LocalFile: " + SftpException.describe(ex);
                                thrown = new SftpException(304, msg);
                            }

                            if (complete || thrown != null) {
                                isDisconnected = true;

                                // Local file may also need to be closed if error occurred:
                                transfer.close();
                                // The remote handle is closed unless the error has code 201.
                                if (thrown == null || thrown.getCode() != 201) {

                                    try {
                                        closeRemoteFile(transfer.getHandle());

                                    } catch (SftpException ex) {
                                        // A close failure becomes the transfer's error when there
                                        // was none; otherwise it is reported on its own.
                                        if (thrown == null) {
                                            thrown = ex;
                                        } else {
                                            reportError(ex.getCode(), "Failed to close remote file: " + ex.getMessage(), transfer.getLocalFile(), transfer.getRemoteFile());
                                        }
                                    }
                                }

                            }

                            if (thrown != null) {
                                if (singleFile)
                                    throw thrown;
                                reportError(thrown.getCode(), thrown.getMessage(), transfer.getLocalFile(), transfer.getRemoteFile());

                            } else if (complete) {

                                reportDone(1, transfer.getLocalFile(), transfer.getRemoteFile());

                                if (preserveFileTime) {
                                    setLocalFileTimes(transfer.getLocalFile(), transfer.getModifiedTime(), transfer.getAccessTime(), transfer.getCreationTime());
                                }
                            }
                        }
                    }

                    // Remove completed transfers:
                    for (int i = 0; isDisconnected && i < transfers.size(); ++i) {
                        if (((LocalStreams) transfers.get(i)).isClosed()) {

                            transfers.removeElementAt(i--);
                        }
                    }


                    // In multi-file mode, queued pairs, including pairs added during the run, fill
                    // the free slots after each pass.
                    if (!initiated) {
                        pollPendingMessages(1);
                        queueTransfers(transfers);
                    }

                    // The run ends when no transfer is left.
                    if (transfers.size() <= 0)
                        break;

                    // Once more than one transfer has run at the same time, errors are reported
                    // instead of thrown.
                    singleFile = singleFile && transfers.size() <= 1;
                }
            } finally {
                closeTransfers(transfers);
            }
        }

    }

    /**
     * Uploads with several outstanding write requests per file.
     */
    private void transferStreamFiles() {
        // Upload state numbers: 0 looks up the remote size for a resume, 3 opens, 5 writes, 6
        // closes and 8 sets the remote times. States 2, 4, 7 and 9 wait for the matching replies,
        // and 10 means finished.
        Vector transfers = new Vector();
        boolean singleFile = false;
        boolean initiated = false;
        SftpException thrown = null;
        InputStream fs = null;
        LocalStreams transfer = null;
        synchronized (syncRoot) {
            resetStatus();
            if (pendingPairs.size() <= 0) {
                singleFile = true;
                initiated = true;
                long[] filesize = {0};
                try {
                    // Without a caller stream, localFile is opened at startByte.
                    if (localInput == null) {
                        fs = LocalStreams.openInputFile(localFile, filesize, startByte);
                    }
                } catch (SftpException ex) {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException exe) {
                        }
                    }
                    throw ex;
                }

                transfer = new LocalStreams(remoteFile, null);
                transfer.dataLimit = transferredDataLimit;
                transfer.setPosition(startByte);
                transfer.setLocalFile(localFile);
                transfer.setRemoteFile(remoteFile);
                transfer.state.setMaxOutstanding(maxOutstandingPackets);

                // A plain upload opens directly; a resume first asks for the remote size.
                if (currentAction == 4) {
                    transfer.state.setState(3);
                } else if (currentAction == 5) {
                    transfer.state.setState(0);
                }

                try {
                    if (localInput != null) {

                        try {
                            // Skips the bytes before startByte. A failed skip is reported, and the
                            // upload goes on.
                            if (startByte > 0) {
                                localInput.skip(startByte);

                            }
                        } catch (IOException e) {
                            reportError(305, "Failed to skip '" + startByte + "' bytes for upload stream.");
                        }

                        transfer.openInput("", localInput, autoCloseStreams);

                        try {
                            // The size is the stream's available count, plus startByte for a plain
                            // upload. If 800 bytes are available after skipping 200, the size is
                            // 1000 for action 4 and 800 for a resume. A failure leaves the size
                            // unset.
                            transfer.setSize(localInput.available() + (currentAction == 4 ? startByte : 0));
                        } catch (Exception ex) {
                        }
                    } else {
                        transfer.openInput(localFile, fs, true);
                        // For a file, a resume subtracts startByte from the size.
                        transfer.setSize(filesize[0] - (currentAction == 4 ? 0 : startByte));
                    }

                    if (currentAction == 4) {
                        // A plain upload counts the skipped bytes as sent, so its percentage
                        // starts above zero.
                        transfer.addSent(startByte);
                    }
                } catch (SftpException ex) {
                    try {

                        transfer.close();
                        closeRemoteFile(transfer.getHandle());
                    } catch (SftpException e2) {
                    }
                    throw ex;
                }
                transfers.add(transfer);

                reportStart(0, transfer.getLocalFile(), transfer.getRemoteFile());
            }
        }

        if (!isConnected()) {
            throw new SftpException(32000, "Connection closed unexpectedly.");
        }

        // Holds one block of local data. pushbackBytes keeps the last block sent, for the progress
        // event.
        byte[] data = new byte[maxFileData];
        byte[] pushbackBytes = null;

        synchronized (syncRoot) {
            try {

                while (pendingPairs.size() > 0 ||
                        transfers.size() > 0) {


                    if (pendingPairs.size() > 0) {

                        if (interrupted && transfers.size() == 0)
                            break;

                        while (!interrupted &&
                                pendingPairs.size() >= 2
                                && transfers.size() < simultaneousTransferLimit) {
                            if (!isConnected()) {
                                throw new SftpException(32000, "Connection closed unexpectedly.");
                            }

                            String remotefile = (String) pendingPairs.get(0);
                            String localfile = (String) pendingPairs.get(1);
                            pendingPairs.removeElementAt(0);
                            pendingPairs.removeElementAt(0);

                            try {

                                transfer = new LocalStreams(remotefile, null);
                                transfer.setLocalFile(localfile);
                                transfer.setRemoteFile(remotefile);
                                transfer.state.setMaxOutstanding(maxOutstandingPackets);

                                if (currentAction == 4) {
                                    transfer.state.setState(3);
                                } else if (currentAction == 5) {
                                    transfer.state.setState(0);
                                }


                                long[] filesize = {0};
                                InputStream fsx = null;

                                try {
                                    fsx = LocalStreams.openInputFile(localfile, filesize, 0L);
                                    transfer.openInput(localfile, fsx, true);
                                    transfer.setSize(filesize[0]);
                                    reportStart(0, transfer.getLocalFile(), transfer.getRemoteFile());
                                } catch (SftpException ex2) {
                                    if (fsx != null) {
                                        try {
                                            fsx.close();
                                        } catch (IOException exe) {
                                        }
                                    }
                                    throw ex2;
                                }


                                if (transfer != null)
                                    transfers.add(transfer);
                            } catch (SftpException ex) {
                                reportError(ex.getCode(), ex.getMessage(), localfile, remotefile);
                            }
                        }

                    }

                    for (int i = 0; i < transfers.size(); ++i) {
                        // A lost connection ends the whole upload with error 32000.
                        if (!isConnected()) {
                            throw new SftpException(32000, "Connection closed unexpectedly.");
                        }

                        transfer = (LocalStreams) transfers.get(i);

                        if (transfer.isClosed()) {
                            transfer.state.setState(1);
                        } else {
                            thrown = null;
                            // Transfer is being aborted: close files that are open, drop those that are not.
                            if (interrupted && !transfer.state.isWindowFull()) {
                                if (3 < transfer.state.getState()
                                        && transfer.state.getState() < 6) {
                                    transfer.state.setState(6);
                                } else if (transfer.state.getState() <= 3) {
                                    transfer.state.setState(10);
                                }
                            }


                            if (transfer.state.getState() == 0 && !transfer.state.isWindowFull()) {

                                // Only a resume needs the remote size; other uploads move on to
                                // opening.
                                if (currentAction != 5) {
                                    transfer.state.setState(3);
                                    continue;
                                }
                                // Resume: retrieve the remote file's attributes to find the offset.

                                if (transfer.getRemoteFile().length() == 0) {
                                    throw new SftpException(1107, "You must set RemoteFile before attempting a download or upload.");
                                }
                                String path2 = transfer.getRemoteFile();
                                if (!path2.startsWith(PacketFactory.toPath(allowBackslashInName, rootPath))) {
                                    path2 = PacketFactory.joinPath(allowBackslashInName, remotePath, transfer.getRemoteFile());
                                }
                                NtlmWriter req = PacketFactory.newPacket((byte) 17);
                                req.writeString(path2, getPathEncoding());

                                if (negotiatedVersion >= 4) {
                                    req.writeInt(0xffff);
                                }

                                sendPacket(req);
                                transfer.state.addRequest(requestId);
                                transfer.state.setState(2);


                            } else if (transfer.state.getState() == 3 && !transfer.state.isWindowFull()) {


                                if (transfer.getRemoteFile().length() == 0) {
                                    throw new SftpException(1107, "You must set RemoteFile before attempting a download or upload.");
                                }

                                NtlmWriter packet = PacketFactory.openPacket(remotePath, transfer.getRemoteFile(), currentAction,
                                        startByte, negotiatedVersion, transferMode,
                                        overwrite, allowBackslashInName,
                                        rootPath, getPathEncoding());

                                sendPacket(packet);
                                transfer.state.addRequest(requestId);
                                transfer.state.setState(4);

                            } else if (transfer.state.getState() == 5 && !transfer.state.isWindowFull()) {

                                // The first write attempt sets the deadline of a real-time upload.
                                if (realTimeUpload && transfer.getDeadline() == null) {
                                    transfer.setDeadline(new DateFormatter().addSeconds(realTimeUploadAgeLimit));
                                }


                                try {
                                    int read = transfer.getInputStream().read(data, 0, data.length);

                                    // When nothing was read, a real-time upload tries again until
                                    // its deadline passes. Otherwise the file moves to close once
                                    // no writes are outstanding.
                                    if (read <= 0) {
                                        if (realTimeUpload && transfer.getDeadline().compare(DateFormatter.now()) > 0) {
                                            // Nothing to read yet; wait for more data.
                                            continue;
                                        }
                                        if (transfer.state.getOutstanding() == 0) {
                                            transfer.state.setState(6);
                                        }
                                    } else {
                                        NtlmWriter req = PacketFactory.newPacket((byte) 6);
                                        req.writeByteString(transfer.getHandle());
                                        req.writeLong(transfer.getPosition());
                                        // ASCII uploads convert local line endings to server ones.
                                        // The converted length is what is sent and counted, and
                                        // the size grows by the difference: 100 bytes becoming 110
                                        // raise it by 10.
                                        if (transferMode == 1 &&
                                                PacketFactory.eolDiffers(localEol, serverEol)) {
                                            int len = read;
                                            pushbackBytes = PacketFactory.convertEol(data, localEol, serverEol, read);
                                            read = pushbackBytes.length;

                                            req.writeData(pushbackBytes, 0, read);
                                            //Real time upload need this value updated to correctly calculate percentage.
                                            if (!realTimeUpload) {
                                                transfer.setSize(transfer.getSize() + (read - len));
                                            }
                                        } else {
                                            req.writeData(data, 0, read);
                                            // Kept for the progress event, because data is reused
                                            // for the next read.
                                            pushbackBytes = new byte[read];
                                            System.arraycopy(data, 0, pushbackBytes, 0, read);
                                        }


                                        // The position grows by the bytes actually sent, which is
                                        // the converted count in ASCII mode.
                                        sendPacket(req);
                                        transfer.state.addRequest(requestId);
                                        transfer.setPosition(transfer.getPosition() + read);
                                        transfer.addSent(read);

                                    }
                                } catch (SftpException ex) {
                                    thrown = ex;
                                } catch (IOException ex) {
                                    String msg = "Cannot read LocalFile: " + SftpException.describe(ex);
                                    thrown = new SftpException(305, msg);
                                }

                            } else if (transfer.state.getState() == 6 && !transfer.state.isWindowFull()) {
                                // Close the remote file.
                                NtlmWriter req = PacketFactory.newPacket((byte) 4);
                                req.writeByteString(transfer.getHandle());
                                sendPacket(req);
                                transfer.state.addRequest(requestId);
                                transfer.state.setState(7);


                            } else if (transfer.state.getState() == 8 && !transfer.state.isWindowFull()) {
                                // Set the remote file times.
                                sendPacket(buildSetTimesPacket(transfer));
                                transfer.state.addRequest(requestId);
                                transfer.state.setState(9);
                            }

                            waitForEvent();

                            try {
                                if (responseQueue.size() > 0) {
                                    // Handle the reply of the transfer with the oldest outstanding request.
                                    int minreqid = requestId;
                                    for (int j = 0; j < transfers.size(); ++j) {
                                        LocalStreams tempts = (LocalStreams) transfers.get(j);
                                        if (tempts.state.getOutstanding() > 0
                                                && tempts.state.getOldestRequest() < minreqid) {
                                            transfer = tempts;
                                            minreqid = tempts.state.getOldestRequest();
                                        }
                                    }

                                    NtlmWriter currentResponse = (NtlmWriter) responseQueue.get(0);
                                    if (currentResponse.intAt(1) > minreqid) {
                                        continue;
                                    }

                                    NtlmWriter reply = null;
                                    // A failed size lookup is ignored, and the resume then starts
                                    // at the position set up earlier.
                                    if (transfer.state.getState() == 2) {
                                        try {
                                            reply = receivePacket(105, 0, minreqid, "Get file properties");
                                            transfer.state.attributes = new FileAttributes(reply, negotiatedVersion);
                                        } catch (SftpException ex) {
                                        }

                                        transfer.state.removeRequest(minreqid);
                                        transfer.state.setState(3);
                                    } else if (transfer.state.getState() == 4) {
                                        // A single-file upload lets an open failure propagate. A
                                        // queued upload closes its input, marks the transfer
                                        // finished, reports the error and goes on.
                                        if (initiated) {
                                            reply = receivePacket(102, 0, minreqid, "Open remote file");
                                        } else {
                                            try {

                                                reply = receivePacket(102, 0, minreqid, "Open remote file");

                                            } catch (SftpException ex) {
                                                if (transfer.getInputStream() != null) {
                                                    try {
                                                        transfer.getInputStream().close();
                                                    } catch (IOException exg) {
                                                    }
                                                }
                                                transfer.state.removeRequest(minreqid);
                                                transfer.state.setState(10);
                                                reportError(ex.getCode(), ex.getMessage(), transfer.getLocalFile(), transfer.getRemoteFile());
                                                continue;

                                            }
                                        }

                                        if (thrown == null) {
                                            transfer.setHandle(reply.readByteString());
                                            // A resume continues from the remote file's current
                                            // size.
                                            if (currentAction == 5 && transfer.state.attributes != null) {
                                                transfer.setPosition(transfer.state.attributes.size);
                                            }
                                            transfer.state.setState(5);
                                        }
                                        // startByte applies only to the first open.
                                        startByte = 0;
                                        transfer.state.removeRequest(minreqid);
                                    } else if (transfer.state.getState() == 5) {
                                        try {
                                            reply = receivePacket(101, 0, minreqid, "Write remote file");
                                        } catch (SftpException ex) {
                                            // A failed write with other writes still in flight
                                            // does not stop the transfer. When it was the last one
                                            // outstanding, the error is rethrown.
                                            if (ex.getCode() == 1103) {
                                                transfer.state.removeRequest(minreqid);
                                                if (transfer.state.getOutstanding() > 0) {
                                                    // Shrink the window to the requests still outstanding.
                                                    transfer.state.setMaxOutstanding(transfer.state.getOutstanding());

                                                    continue;
                                                }
                                            }
                                            throw ex;
                                        }
                                        transfer.state.removeRequest(minreqid);

                                        // Percent is bytes sent over size: 250 of 1000 gives 25.
                                        // It is -1 for real-time uploads or an unknown size.
                                        int percentcomplete = (transfer.getSize() != 0
                                                && !realTimeUpload) ?
                                                (int) ((((double) transfer.getSent()) / ((double) transfer.getSize())) * ((double) 100))
                                                : -1;

                                        boolean[] cancel = {false};
                                        reportTransfer(0, transfer.getLocalFile(), transfer.getRemoteFile(), transfer.getSent(), percentcomplete, pushbackBytes, cancel);
                                        if (cancel[0]) {
                                            transfer.state.setState(6);
                                        }
                                        // Each acknowledged write pushes the real-time deadline
                                        // out again.
                                        if (realTimeUpload) {
                                            transfer.setDeadline(new DateFormatter().addSeconds(realTimeUploadAgeLimit));
                                        }
                                    } else if (transfer.state.getState() == 7) {
                                        reply = receivePacket(103, 1, minreqid, "Close file handle");
                                        transfer.state.removeRequest(minreqid);
                                        if (getPacketType(reply) == 101 && transfer.state.getOutstanding() == 0) {
                                            // Remote times are set only when preserveFileTime is
                                            // on and the upload was not aborted.
                                            if (preserveFileTime && !interrupted)
                                                transfer.state.setState(8);
                                            else
                                                transfer.state.setState(10);

                                        }
                                    } else if (transfer.state.getState() == 9) {
                                        reply = receivePacket(101, 0, minreqid, "Set file properties");
                                        transfer.state.removeRequest(minreqid);
                                        if (getPacketType(reply) == 101 && transfer.state.getOutstanding() == 0) {
                                            transfer.state.setState(10);
                                        }
                                    }
                                }
                            } catch (SftpException ex) {
                                thrown = ex;
                            }


                            boolean complete = false;
                            // A failed upload closes only its local side here; the remote file
                            // stays in place.
                            if (transfer.state.getState() == 10 || thrown != null) {

                                // Local file may also need to be closed if error occurred:
                                transfer.close();

                                complete = true;
                            }


                            if (thrown != null) {
                                if (singleFile)
                                    throw thrown;
                                reportError(thrown.getCode(), thrown.getMessage(), transfer.getLocalFile(), transfer.getRemoteFile());

                            } else if (complete) {
                                reportDone(0, transfer.getLocalFile(), transfer.getRemoteFile());
                            }
                        }
                    }
                    // Remove finished transfers.
                    int k = 0;
                    while (k < transfers.size()) {
                        transfer = (LocalStreams) transfers.get(k);
                        if (!transfer.isClosed()
                                && transfer.state.getState() != 10
                                && transfer.state.getState() != 1) {
                            k++;
                            continue;
                        }
                        transfers.removeElementAt(k);
                    }
                }
                // An abort that ended the loop early comes out here as error 301.
                checkInterrupt();
            } finally {
                // Local streams and remote handles are closed even when the loop threw.
                closeTransfers(transfers);
            }
        }

    }

    /**
     * Uploads one block at a time.
     */
    private void transferFileStream() {
        // Sends one block per transfer per pass. A single-file upload sends writes without waiting
        // and collects the replies already queued, keeping their ids in outstandingPackets. Queued
        // pairs wait for the reply to each write.
        Vector transfers = new Vector();

        boolean singleFile = false;
        SftpException thrown = null;
        InputStream fs = null;
        LocalStreams transfer = null;
        Vector outstandingPackets = null;
        synchronized (syncRoot) {
            resetStatus();
            if (pendingPairs.size() > 0) {
                queueTransfers(transfers);
            } else {
                outstandingPackets = new Vector();
                singleFile = true;

                long[] filesize = {0};
                try {
                    if (localInput == null) {
                        fs = LocalStreams.openInputFile(localFile, filesize, startByte);
                    }
                } catch (SftpException ex) {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException exe) {
                        }
                    }
                    throw ex;
                }
                try {
                    // The remote file is opened before the local stream is attached. On failure
                    // every local stream is closed, the caller's stream only when autoCloseStreams
                    // is set.
                    transfer = openRemoteFile(remoteFile, startByte);
                } catch (SftpException ex) {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException exe) {
                        }
                    }
                    if (localInput != null && autoCloseStreams) {
                        try {
                            localInput.close();
                        } catch (IOException exe) {
                        }
                    }
                    throw ex;
                }


                try {
                    if (localInput != null) {

                        try {
                            if (startByte > 0) {
                                localInput.skip(startByte);
                            }
                        } catch (IOException e) {
                            reportError(305, "Failed to skip '" + startByte + "' bytes for upload stream.");
                        }
                        transfer.openInput("", localInput, autoCloseStreams);

                        try {
                            transfer.setSize(localInput.available() + (currentAction == 4 ? startByte : 0));
                        } catch (IOException ex) {
                        }
                    } else {
                        transfer.openInput(localFile, fs, true);
                        transfer.setSize(filesize[0] - (currentAction == 4 ? 0 : startByte));
                    }

                    if (currentAction == 4) {
                        transfer.addSent(startByte);
                    }
                } catch (SftpException e) {
                    try {

                        transfer.close();
                        closeRemoteFile(transfer.getHandle());
                    } catch (SftpException e2) {
                    }
                    throw e;
                }
                transfers.add(transfer);

                reportStart(0, transfer.getLocalFile(), transfer.getRemoteFile());
                startByte = 0;
            }
        }

        if (!isConnected()) {

            throw new SftpException(32000, "Connection closed unexpectedly.");
        }

        synchronized (syncRoot) {
            try {
                byte[] data = new byte[maxFileData];
                byte[] pushbackBytes = null;

                while (true) {
                    boolean isDisconnected = false;

                    for (int i = 0; i < transfers.size(); ++i) {
                        if (!isConnected()) {
                            throw new SftpException(32000, "Connection closed unexpectedly.");
                        }

                        // Every block checks for an abort and lets pending messages be handled.
                        checkInterrupt();

                        processPendingMessages();

                        transfer = (LocalStreams) transfers.get(i);

                        if (transfer.isClosed())
                            isDisconnected = true;
                        else {

                            if (realTimeUpload && transfer.getDeadline() == null) {
                                transfer.setDeadline(new DateFormatter().addSeconds(realTimeUploadAgeLimit));

                            }

                            thrown = null;
                            boolean complete = false;

                            NtlmWriter mms = null;
                            try {
                                int read = transfer.getInputStream().read(data, 0, data.length);

                                // Reading nothing ends the transfer, except for a real-time upload
                                // still within its deadline.
                                if (read <= 0) {
                                    if (realTimeUpload && transfer.getDeadline().compare(DateFormatter.now()) > 0) {
                                        // Nothing to read. Continue for now
                                        continue;
                                    }
                                    complete = true;
                                }
                                if (!complete) {
                                    NtlmWriter packet = PacketFactory.newPacket((byte) 6);

                                    packet.writeByteString(transfer.getHandle());
                                    packet.writeLong(transfer.getPosition());
                                    if (transferMode == 1 &&
                                            PacketFactory.eolDiffers(localEol, serverEol)) {
                                        int len = read;
                                        pushbackBytes = PacketFactory.convertEol(data, localEol, serverEol, read);
                                        read = pushbackBytes.length;

                                        packet.writeData(pushbackBytes, 0, read);
                                        //Real time upload need this value updated to correctly calculate percentage.
                                        if (!realTimeUpload) {
                                            transfer.setSize(transfer.getSize() + (read - len));
                                        }
                                    } else {
                                        packet.writeData(data, 0, read);
                                        pushbackBytes = new byte[read];
                                        System.arraycopy(data, 0, pushbackBytes, 0, read);
                                    }

                                    lastStatusCode = 0;
                                    if (outstandingPackets != null) {
                                        //write the packet
                                        sendPacket(packet);
                                        // Keeps the id so its reply can be checked in order.
                                        outstandingPackets.addElement(new Integer(requestId));

                                        // Collect the write replies that have already arrived.
                                        for (; responseQueue.size() > 0; ) {
                                            // Each queued reply is checked against the oldest
                                            // recorded id. The first failure is kept, and the id
                                            // is dropped either way.
                                            try {
                                                receivePacket(101, 0,
                                                        ((Integer) outstandingPackets.elementAt(0)).intValue(), "Write remote file");
                                            } catch (SftpException ex) {
                                                if (thrown == null) {
                                                    thrown = ex;
                                                }
                                            } finally {
                                                outstandingPackets.removeElementAt(0);
                                            }
                                        }
                                    } else {
                                        // Wait for the reply to each write.
                                        sendAndReceive(packet, (byte) 101, 0, "Write remote file");
                                    }

                                    transfer.setPosition(transfer.getPosition() + read);
                                    transfer.addSent(read);

                                    int percentcomplete = (transfer.getSize() != 0
                                            && !realTimeUpload) ?
                                            (int) ((((double) transfer.getSent()) / ((double) transfer.getSize())) * ((double) 100))
                                            : -1;

                                    boolean[] cancel = {false};
                                    reportTransfer(0, transfer.getLocalFile(), transfer.getRemoteFile(), transfer.getSent(), percentcomplete, pushbackBytes, cancel);
                                    // A cancel from the listener ends the transfer after this
                                    // block.
                                    complete = cancel[0];

                                    if (realTimeUpload) {
                                        transfer.setDeadline(new DateFormatter().addSeconds(realTimeUploadAgeLimit));
                                    }
                                }
                            } catch (SftpException ex) {
                                thrown = ex;
                            } catch (IOException ex) {
                                String msg = "Cannot read LocalFile: " + SftpException.describe(ex);
                                thrown = new SftpException(305, msg);
                            }


                            if (complete || thrown != null) {
                                isDisconnected = true;
                                // The times packet is built from the local file before the stream
                                // closes, and sent only after the remote file is closed.
                                if (thrown == null && complete && preserveFileTime) {
                                    //if completed and there is no exception then set properties
                                    mms = buildSetTimesPacket(transfer);
                                }
                                // Local file may also need to be closed if error occurred:
                                transfer.close();

                                try {

                                    //wait for ALL outstanding responses
                                    for (; outstandingPackets != null && outstandingPackets.size() > 0; ) {
                                        try {
                                            receivePacket(101, 0,
                                                    ((Integer) outstandingPackets.elementAt(0)).intValue(), "Write remote file");
                                        } catch (SftpException ex) {
                                            if (thrown == null) {
                                                thrown = ex;
                                            }
                                        } finally {
                                            outstandingPackets.removeElementAt(0);

                                        }
                                    }
                                    // Clearing the list also switches the loop over to refilling
                                    // from queued pairs.
                                    outstandingPackets = null;

                                    // Closed only after every write reply has been taken.
                                    closeRemoteFile(transfer.getHandle());
                                } catch (SftpException ex) {
                                    thrown = ex;
                                }
                            }

                            if (thrown != null) {
                                if (singleFile)
                                    throw thrown;
                                reportError(thrown.getCode(), thrown.getMessage(), transfer.getLocalFile(), transfer.getRemoteFile());

                            } else if (complete) {


                                //if completed and there is no exception then set properties
                                if (mms != null) {
                                    try {
                                        // A failure to set the times is reported and does not fail
                                        // the upload.
                                        sendAndReceive(mms, (byte) 101, 0, "Set file properties");
                                    } catch (Exception ex) {
                                        reportError(1100, "Failed to set remote file times. (" + SftpException.describe(ex) + ")");
                                    }
                                }
                                reportDone(0, transfer.getLocalFile(), transfer.getRemoteFile());
                            }
                        }
                    }

                    // Remove completed transfers:
                    for (int i = 0; isDisconnected && i < transfers.size(); ++i) {
                        if (((LocalStreams) transfers.get(i)).isClosed()) {

                            transfers.removeElementAt(i--);
                        }
                    }

                    // Queued pairs are taken only in multi-file mode or after the single upload
                    // has finished.
                    if (outstandingPackets == null) {
                        pollPendingMessages(1);
                        queueTransfers(transfers);
                    }

                    if (transfers.size() <= 0)
                        break;

                    singleFile = singleFile && transfers.size() <= 1;
                }
            } finally {
                closeTransfers(transfers);
            }
        }
    }


    /**
     * Builds an FXP_SETSTAT for the remote name joined to remotePath, with flags set to 56 and the
     * local file's modification time. An error is reported, and the packet built so far, possibly
     * null, is returned.
     */
    private NtlmWriter buildSetTimesPacket(final LocalStreams transfer) {
        NtlmWriter mms = null;
        try {//set properties of upload operation
            String path2 = PacketFactory.joinPath(allowBackslashInName, remotePath, transfer.getRemoteFile());
            mms = PacketFactory.newPacket((byte) 9);
            mms.writeString(path2, getPathEncoding());

            FileAttributes attrs = new FileAttributes();
            java.io.File file = new java.io.File(transfer.getLocalFile());

            attrs.setFlags(56);
            // File.lastModified gives milliseconds since the epoch, or 0 when the time cannot be
            // read.
            attrs.setModifyTime(file.lastModified());
            attrs.writeTo(mms, negotiatedVersion);

        } catch (Exception ex) {
            reportError(1100, "Failed to set remote file times. (" + SftpException.describe(ex) + ")");
        }
        return mms;

    }


    /**
     * Throws if the current action has been interrupted.
     */
    private void checkInterrupt() {
        // With CheckInterrupt off this never throws, though the transfer loops still stop taking
        // new pairs through their own interrupted checks.
        if (checkInterrupt) {
            synchronized (syncRoot) {
                // A brief wait on syncRoot before the flag is tested.
                CollectionUtil.waitLock(syncRoot, 1);
                if (interrupted) {
                    throw new SftpException(301, "Interrupted.");
                }
            }
        }
    }

    /**
     * Adds a slash only when normalization is on and the path is not empty and does not already
     * end in a slash or dot. /home/u becomes /home/u/, while ".", ".." and /home/u/ stay
     * unchanged.
     */
    private String ensureTrailingSlash(String remotepath) {
        if (StringUtil.isEmpty(remotepath) || !normalizeRemotePath || remotepath.endsWith("/") || remotepath.endsWith("."))
            return remotepath;
        if (remotepath.endsWith(".."))
            return remotepath;
        return remotepath + "/";
    }

    /**
     * Sends FXP_REALPATH and returns the first name in the reply with a trailing separator: docs/,
     * resolved by the server to /home/u/docs, gives /home/u/docs/. Status 2 becomes error 1106
     * naming the path.
     */
    private String canonicalizePath(String relpath) {
        NtlmWriter req = PacketFactory.newPacket((byte) 16);
        req.writeString(relpath, getPathEncoding());

        if (realPathControlFlag == 0x02 || realPathControlFlag == 0x03) {
            req.writeByte((byte) realPathControlFlag);
        }

        NtlmWriter reply = sendAndReceive(req,
                (byte) 104, 2, "Canonicalize path");
        if (lastStatusCode == 2) {
            String msg2 = "Cannot resolve path \"" + relpath + "\": path does not exist.";
            throw new SftpException(1106, msg2);
        }

        // Skips the name count.
        reply.readInt();
        String path = reply.readString(getPathEncoding());
        if (!path.endsWith(FileSeparator.SEPARATOR))
            path += FileSeparator.SEPARATOR;
        return path;
    }


    public boolean remoteFileExists() {
        return remoteFileExists(remoteFile);
    }

    /**
     * Answers with an FXP_STAT: false when disconnected or on status 2, true for an attributes
     * reply. Other failing statuses throw error 1103.
     */
    public boolean remoteFileExists(String filename) {
        if (!isConnected())
            return false;
        if (!filename.startsWith(PacketFactory.toPath(allowBackslashInName, rootPath))) {
            filename = PacketFactory.joinPath(allowBackslashInName, remotePath, filename);
        }

        NtlmWriter req = PacketFactory.newPacket((byte) 17);
        req.writeString(filename, getPathEncoding());

        if (negotiatedVersion >= 4) {
            // An empty flags word is sent for version 4 and above.
            req.writeInt(0);
        }

        NtlmWriter rep = sendAndReceive(req, (byte) 105,
                2, "Get file properties");

        if (getPacketType(rep) == 101) {
            return lastStatusCode != 2;
        } else {
            return getPacketType(rep) == 105;
        }
    }

    /**
     * When nothing is cached, fetches through action 13, so it throws error 143 if called while
     * another action runs. The result stays cached until the remote file or the link setting
     * changes or action 12 updates it.
     */
    public FileAttributes getFileAttributes() {

        if (fileAttributes == null) {
            if (useSftpChannel)
                fileAttributes = sftpChannel.getFileAttributes(false);
            else {
                requestAction(13);
            }
        }
        return fileAttributes;

    }

    /**
     * Sets the file attributes that updateFileAttributes applies to the remote file.
     *
     * @param attributes The selected file attributes.
     */
    public void setFileAttributes(FileAttributes attributes) {
        fileAttributes = attributes;
    }

    /**
     * Applies only the modification time and skips values of 0 or less; the access and creation
     * times are accepted but not used.
     */
    private void setLocalFileTimes(String localFile, long modifiedTime, long accessTime, long creationTime) {
        java.io.File file = new java.io.File(localFile);
        if (modifiedTime > 0) {
            try {
                // File.setLastModified signals most failures by returning false; only an exception
                // leads to the error report here.
                file.setLastModified(modifiedTime);
            } catch (Exception ex) {
                reportError(1100, "Failed to set last modified time. (file: " + localFile + ")");
            }
        }
    }


    @Override
    public void onServerError(int ResultCode, String ResultMessage) {
        if (reporter != null) this.reporter.onServerError(ResultCode, ResultMessage);
    }

    /**
     * Rebuilds SFTP packets from channel data that can split or join them at any point. Each
     * packet is a four-byte length followed by that many bytes, collected across calls in
     * lengthBuf and dataBuffer.
     */
    @Override
    protected void onChannelData(SshChannel channel, NtlmWriter message) {
        NtlmWriter packet = message;

        // Number of payload bytes in this message.
        int length = packet.readInt();


        int absoffset = 0;
        for (; length > 0; ) {
            switch (readState) {
                case 0: {
                    // Still trying to read the packet header length.

                    int startlen = Math.min(length, 4 - lengthFilled);
                    packet.readInto(lengthBuf, lengthFilled, startlen);

                    // For example, with two prefix bytes already held, a 10-byte message supplies
                    // the other two and then 8 body bytes. A 20-byte packet then still waits for
                    // 12 more.
                    lengthFilled += startlen;
                    length -= startlen;
                    if (lengthFilled < 4)
                        continue;

                    packetLength = StringUtil.toInt(lengthBuf, 0);

                    // A zero or negative length resets the reader to expect a new prefix and
                    // raises error 1105.
                    if (packetLength <= 0) {
                        lengthFilled = 0;
                        readState = 0;
                        throw new SftpException(1105, "Received invalid SFTP packet length " + packetLength + ".");
                    }
                    packetFilled = 0;
                    readState = 1;
                    // Loop around to read packet data
                    continue;
                }
                default: {
                    int startlen = Math.min(length, packetLength - packetFilled);
                    // Grow the buffer as the packet data arrives.
                    ensureDataCapacity(packetFilled + startlen);
                    packet.readInto(dataBuffer, packetFilled, startlen);

                    packetFilled += startlen;
                    length -= startlen;
                    // A complete packet has its type byte read and goes onto responseQueue.
                    // Reading then returns to state 0 for the next prefix.
                    if (packetFilled == packetLength) {
                        // Now got entire packet, so process:
                        NtlmWriter packetBody = new NtlmWriter(dataBuffer, 0, packetLength);
                        packetBody.readByte();
                        PacketFactory.enqueuePacket(packetBody, responseQueue);

                        // Reset for next packet:
                        lengthFilled = 0;
                        readState = 0;

                        // Wake waiting thread
                        CollectionUtil.notifyLock(syncRoot);
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Grows the buffer to the larger of the need and double its size, but never beyond
     * packetLength. With a 32768-byte buffer and a 100000-byte packet, needing 40000 gives 65536,
     * and later needing 70000 gives 100000. Bytes already received are copied over.
     */
    private void ensureDataCapacity(int needed) {
        if (needed > dataBuffer.length) {
            int size = (int) Math.min((long) packetLength, Math.max((long) needed, dataBuffer.length * 2L));
            byte[] grown = new byte[size];
            System.arraycopy(dataBuffer, 0, grown, 0, packetFilled);
            dataBuffer = grown;
        }
    }

    @Override
    public void onErrorReply(String type, int code, String message, String detail) {
        if (reporter != null) this.reporter.onErrorReply(type, code, message);
    }

    /**
     * Drops names listed in ignoreEntries, ignoring case, then appends the entry to fileList and
     * passes its fields to the listener.
     */
    public void addEntry(SftpDirEntry entry) {
        boolean ignore = false;
        for (int i = 0; i < ignoreEntries.length; i++) {
            if (entry.getFileName().equalsIgnoreCase(ignoreEntries[i])) {
                ignore = true;
                break;
            }
        }

        if (ignore)
            return;

        fileList.addElement(entry);

        if (reporter != null) {
            this.reporter.onDirEntry(entry.getLongName(), entry.getFileName(), entry.isDirectory(), entry.isSymLink(), entry.getSize(), entry.getDate());
        }
    }

    @Override
    public void onClosed(int ResultCode, String ResultMessage) {
        if (reporter != null) reporter.onClosed(ResultCode, ResultMessage);

    }

    /**
     * This and the other report methods forward to the listener when one is set and do nothing
     * otherwise.
     */
    public void reportDone(int action, String localFile, String remoteFile) {
        if (reporter != null) this.reporter.onTransferEnd(action, localFile, remoteFile);
    }

    @Override
    public void reportError(int code, String message) {
        reportError(code, message, "", "");
    }

    public void reportError(int code, String message, String localFile, String remoteFile) {
        if (reporter != null) this.reporter.onError(code, message, localFile, remoteFile);
    }

    public void reportStart(int action, String localFile, String remoteFile) {
        if (reporter != null) this.reporter.onTransferStart(action, localFile, remoteFile);
    }

    public void reportTransfer(int action, String sourcefile, String destfile, long bytesTransferred, int percentDone, byte[] text, boolean[] cancel) {
        if (reporter != null) this.reporter.onTransfer(action, sourcefile, destfile, bytesTransferred, percentDone, text, cancel);
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * These SftpReporter callbacks forward error, transfer and directory entry events to the
     * report methods and addEntry, so they reach the listener and fileList.
     */
    @Override
    public void onError(String summary, int code, String message, String localFile, String remoteFile) {
        reportError(code, message, localFile, remoteFile);
    }

    @Override
    public void onTransfer(String summary, int action, String source, String destination, String message, long progress, int percent, byte[] data, boolean[] canceled) {
        reportTransfer(action, source, destination, progress, percent, data, canceled);
    }

    @Override
    public void onTransferStart(String summary, int action, String localFile, String remoteFile, String message, String[] files) {
        reportStart(action, localFile, remoteFile);
    }

    @Override
    public void onTransferEnd(String summary, int action, String localFile, String remoteFile, String message) {
        reportDone(action, localFile, remoteFile);
    }

    @Override
    public void onDirEntry(String directory, SftpDirEntry entry) {
        addEntry(entry);
    }

    /**
     * The command, file operation, directory and connection callbacks from here on are ignored.
     */
    @Override
    public void onCommand(String summary, int code, String source, String destination, String message, String output) {
    }

    @Override
    public void onCommandResult(String summary, int code, String source, String destination, String message, String output) {
    }

    @Override
    public void onFileOperation(String summary, int code, String source, String destination, String message, String output) {
    }

    @Override
    public void onDirectoryStart(String summary, int code, String source, String destination, String message) {
    }

    @Override
    public void onDirectoryEnd(String summary, int code, String source, String destination, String message) {
    }

    @Override
    public void onConnect(String summary, int code, String source, String destination) {
    }

    @Override
    public void onDisconnect(String summary, int code, String source, String destination) {
    }

    @Override
    public void onDelete(String summary, int code, String source, String destination, String message) {
    }

    @Override
    public void onRename(String summary, int code, String source, String destination, String message, String output) {
    }

    @Override
    public void onMakeDirectory(String summary, int code, String source, String destination, String message) {
    }

}
