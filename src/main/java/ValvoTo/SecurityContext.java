package ValvoTo;

/** Base of authentication contexts: builds tokens and wraps/unwraps protected messages. */
abstract class SecurityContext {
    /** What a lookup returns when nothing was found. */
    static final byte[] emptyToken = new byte[0];

    public byte[] getAuthenticationToken(String pkg, String userName, String domain, String password, String serverName,
                                         byte[] authData, Object channelBinding) {
        throw new SftpException(1030, "Authentication package " + pkg + " is not supported.");
    }

    /** Plain contexts pass the data through unchanged. */
    public byte[] wrap(byte[] data, int startIndex, boolean enableSecurity) {
        return StringUtil.subArray(data, startIndex, data.length - startIndex);
    }

    public byte[] unwrap(byte[] wrappedData, int startIndex, boolean[] wasSecured) {
        if (wasSecured != null && wasSecured.length > 0) wasSecured[0] = false;
        return StringUtil.subArray(wrappedData, startIndex, wrappedData.length - startIndex);
    }
}
