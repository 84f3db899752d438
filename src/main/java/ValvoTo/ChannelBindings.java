/*
 * Holds the address and application-data fields of a channel binding and flattens them in a fixed
 * order: each address as type, length and bytes, then the application data as length and bytes.
 */
package ValvoTo;

/** The GSS-API channel bindings structure, flattened little-endian as NTLM hashes it. */
class ChannelBindings {
    public int initiatorAddrType;
    /**
     * Empty by default, so an unset field encodes as a zero length followed by no bytes.
     */
    public byte[] initiatorAddress = new byte[0];
    public int acceptorAddrType;
    public byte[] acceptorAddress = new byte[0];
    public byte[] applicationData = new byte[0];

    public byte[] encode() {
        NtlmBuffer out = new NtlmBuffer();
        out.writeInt(initiatorAddrType);
        out.writeInt(initiatorAddress.length);
        out.writeBytes(initiatorAddress);
        out.writeInt(acceptorAddrType);
        out.writeInt(acceptorAddress.length);
        out.writeBytes(acceptorAddress);
        out.writeInt(applicationData.length);
        out.writeBytes(applicationData);
        return out.toByteArray();
    }
}
