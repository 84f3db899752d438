/*
 * Callback interface for SFTP operations. The abstract methods carry the summary-level events, and
 * the finer per-request events such as onFileCreated or onProgress default to one of them,
 * rearranging their arguments into its slots. An implementer that overrides only the abstract
 * methods still sees every event. onWarning feeds into reportError, so a warning takes the same
 * path as an error unless it is overridden.
 */
package ValvoTo;

/**
 * Receives the events of SFTP operations. SftpClient implements the abstract ones; the channel's
 * finer events (ChannelSftp) default to them or to nothing.
 */
interface SftpReporter {
    void onErrorReply(String type, int code, String message, String detail);

    void onClosed(int code, String message);

    void reportError(int code, String message);

    String getDescription();

    void onError(String summary, int code, String message, String localFile, String remoteFile);

    void onTransfer(String summary, int action, String source, String destination, String message, long progress,
            int percent, byte[] data, boolean[] cancel);

    void onTransferStart(String summary, int action, String localFile, String remoteFile, String message, String[] files);

    void onTransferEnd(String summary, int action, String localFile, String remoteFile, String message);

    void onDirEntry(String directory, SftpDirEntry entry);

    void onCommand(String summary, int code, String source, String destination, String message, String output);

    void onCommandResult(String summary, int code, String source, String destination, String message, String output);

    void onFileOperation(String summary, int code, String source, String destination, String message, String output);

    void onDirectoryStart(String summary, int code, String source, String destination, String message);

    void onDirectoryEnd(String summary, int code, String source, String destination, String message);

    void onConnect(String summary, int code, String source, String destination);

    void onDisconnect(String summary, int code, String source, String destination);

    void onDelete(String summary, int code, String source, String destination, String message);

    void onRename(String summary, int code, String source, String destination, String message, String output);

    void onMakeDirectory(String summary, int code, String source, String destination, String message);

    /** A new id for an asynchronous operation. */
    default String newOperationId() {
        // The id is the nanosecond clock in hexadecimal: a reading of 255 gives "ff".
        return Long.toHexString(System.nanoTime());
    }

    default void onWarning(int code, String message) {
        // Without an override, warnings reach the same reportError as errors, with their code and
        // message unchanged.
        reportError(code, message);
    }

    /** Whether streams handed to a transfer are closed when it ends. */
    default boolean shouldCloseStream() {
        return true;
    }

    // Finer events of ChannelSftp's requests (id, result code, message, then the paths).
    default void onFileCreated(String id, int code, String message, String file, String dir) {
        // The summary slot gets the literal "create" rather than id, the directory goes in the
        // source slot and the file in the destination slot.
        onFileOperation("create", code, dir, file, message, "");
    }

    default void onFileDeleted(String id, int code, String message, String file, String dir) {
        // Here the id fills the summary slot, with the directory as source and the file as
        // destination.
        onDelete(id, code, dir, file, message);
    }

    default void onFileRenamed(String id, int code, String message, String file, String dir, String target) {
        // Unlike the other defaults, the file is the source and target the destination, while the
        // directory travels in the output slot.
        onRename(id, code, file, target, message, dir);
    }

    default void onAttributesSet(String id, int code, String message, String file, String dir) {
        // Works like onFileCreated, with "setattr" as the summary.
        onFileOperation("setattr", code, dir, file, message, "");
    }

    default void onDirectoryCreated(String id, int code, String message, String dir) {
        // The single directory fills both the source and the destination slots.
        onMakeDirectory(id, code, dir, dir, message);
    }

    default void onDirectoryRemoved(String id, int code, String message, String path, String dir) {
        onDelete(id, code, dir, path, message);
    }

    default void onListComplete(String id, int code, String message, String dir) {
        // The destination slot is left empty, since a finished listing has only its directory.
        onDirectoryEnd(id, code, dir, "", message);
    }

    default void onProgress(String id, int direction, String localFile, String file, String dir, long bytes, int percent,
                            byte[] data, boolean[] cancel) {
        // The directory is passed in the message slot, and the transferred byte count becomes the
        // progress.
        onTransfer(id, direction, localFile, file, dir, bytes, percent, data, cancel);
    }

    default void onDownloadComplete(String id, int code, String message, String localFile, String file, String dir) {
        // Action 1 marks a download; append and upload below use 0. The code and the directory are
        // not passed on.
        onTransferEnd(id, 1, localFile, file, message);
    }

    default void onAppendComplete(String id, int code, String message, String localFile, String file, String dir) {
        onTransferEnd(id, 0, localFile, file, message);
    }

    default void onUploadComplete(String id, int code, String message, String localFile, String file, String dir) {
        onTransferEnd(id, 0, localFile, file, message);
    }
}
