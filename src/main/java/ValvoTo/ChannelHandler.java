package ValvoTo;

/** A channel that receives the data of the service it requested. */
interface ChannelHandler {
    void onData(byte[] data);

    void onErrorData(byte[] data);
}
