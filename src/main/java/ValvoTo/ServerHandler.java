package ValvoTo;

import java.util.Vector;

/** What a server-side SSH connection (ServerConnection) asks of its server and tells it. */
interface ServerHandler {
    boolean isAuthDone();

    String getUsername();

    /** PromptInfo entries for keyboard-interactive logins. */
    Vector getDefaultPrompts();

    boolean useUtf8();

    void checkService(String connectionId, String service, boolean[] available);

    /** success[0]: login accepted; verify[0]: a public key must still prove its signature; methods[0]: methods left. */
    void authorize(String connectionId, String user, String service, String method, String data, boolean[] success,
                   boolean[] verify, String[] methods, String keyType);

    void onDisconnect(String connectionId, int reason, String message);

    void onDisconnected(String connectionId, int reason, String message);

    void onChannelOpen(String connectionId, String channelName, String channelType, byte[] additional, boolean[] allow);

    void onChannelOpened(String connectionId, SshChannel channel);

    void onChannelClosed(String connectionId, SshChannel channel);

    void onChannelEof(String connectionId, int channel);

    void notifyChannelReady(String connectionId);

    void onChannelRequest(String connectionId, int channel, byte[] data);

    void onChannelCommand(String connectionId, int channel, String command, byte[] data, boolean[] reply);

    void onChannelMessage(String connectionId, int channel, String type, byte[] data);

    void onMessage(String connectionId, int code, String message, String language);

    void logDebugLine(String connectionId, String line);

    void onTcpipForward(String connectionId, String address, int[] port, boolean[] accept);

    void onCancelTcpipForward(String connectionId, String address, int port);
}
