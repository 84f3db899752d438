/*
 * Callback interface for an SFTP client's events: a closed connection, errors and server error
 * replies, the start, progress and end of transfers, and each entry of a directory listing.
 */
package ValvoTo;

/** Receives SftpClient's transfer and error events. */
interface SftpListener {
    void onClosed(int code, String message);

    void onError(int code, String message, String localFile, String remoteFile);

    void onErrorReply(String type, int code, String message);

    void onServerError(int code, String message);

    void onTransfer(int action, String source, String destination, long bytes, int percent, byte[] data, boolean[] cancel);

    void onTransferStart(int action, String localFile, String remoteFile);

    void onTransferEnd(int action, String localFile, String remoteFile);

    void onDirEntry(String longName, String fileName, boolean directory, boolean symLink, long size, String date);
}
