package ValvoTo;

import java.util.Arrays;

/** A TLS session that can be resumed: its id, master secret, version and server host. */
class SessionData {
    private final byte[] id, masterSecret;
    private final short version;
    private String host = "";

    SessionData(byte[] id, byte[] masterSecret, short version) {
        this.id = id == null ? Bytes.EMPTY : id;
        this.masterSecret = masterSecret;
        this.version = version;
    }

    byte[] getId() { return id; }

    byte[] getMasterSecret() { return masterSecret; }

    void setHost(String host) { this.host = host == null ? "" : host; }

    boolean matchesHost(String host) { return this.host.equalsIgnoreCase(host == null ? "" : host); }

    boolean hasId(byte[] sessionId) { return id.length > 0 && Arrays.equals(id, sessionId); }

    /** True when the session can be resumed (TLS 1.2 or below, with an id and a master secret). */
    boolean isResumable() { return id.length > 0 && masterSecret != null && version <= 771; }
}
