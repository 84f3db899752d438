package ValvoTo;

/** Receives the start of each file transfer. */
interface TransferListener {
    void onTransfer(String path, String localPath, int direction, long fileSize, long existingSize, long startTime,
                    String sourceInfo, String targetInfo, String messageType, int messageCode);
}
