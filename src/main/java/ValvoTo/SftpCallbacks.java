/*
 * Each request method reports through out-parameter arrays. The open calls have a String[] handle
 * slot to fill, and closeHandle, readFile and writeFile take a handle as a String.
 */
package ValvoTo;

/** Server side of SFTP: ChannelSftp hands each client request to these; status[0] is the SFTP status code. */
interface SftpCallbacks {
    void logPacket(NtlmWriter packet, boolean outgoing);

    void reportError(SftpException ex);

    void statFile(String path, boolean followSymlinks, int flags, FileAttributes outAttrs, int[] status);

    void setAttributes(String path, boolean followSymlinks, FileAttributes newAttrs, int[] status);

    void createDirectory(String path, FileAttributes attrs, int[] status);

    void removeDirectory(String path, int[] status);

    void openDirectory(String path, String[] handle, int[] status);

    void openFile(String path, int access, int flags, FileAttributes attrs, String[] handle, int[] status);

    void closeHandle(String handle, int[] status);

    /**
     * Unlike the other requests, this one also returns an int beside filling status[0].
     */
    int readFile(String handle, long offset, int len, byte[] data, int[] status);

    void writeFile(String handle, byte[] data, long offset, int[] status);

    void renameFile(String srcPath, String dstPath, int flags, int[] status);

    void removeFile(String path, int[] status);
}
