/*
 * Declares the callbacks through which a listener learns of channel lifecycle (open, ready, EOF,
 * close), channel data, requests and signals, incoming channel-open offers, disconnection, and
 * errors.
 */
package ValvoTo;

/** Receives the SSH client's connection and channel events. */
interface ChannelEventListener {
    void fireChannelOpened(String channelId);

    void fireChannelClosed(String channelId);

    void fireChannelEof(String channelId);

    void fireChannelReady(String channelId);

    void fireChannelData(String channelId, byte[] data);

    /**
     * The accept array, like allow in fireChannelOpenRequest, is an array so the listener can
     * write its decision into it.
     */
    void fireChannelRequest(String channelId, String request, byte[] data, boolean[] accept);

    void fireChannelSignal(String channelId, String signal, byte[] data);

    void fireChannelOpenRequest(String type, String originHost, byte[] originAddress, boolean[] allow);

    void fireDisconnected(int status, String description);

    void fireError(int code, String description);

    void fireServerError(int code, String description);

    void fireTerminalEvent(String sessionId, int event, String mask);
}
