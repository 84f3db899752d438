package ValvoTo;

/** A client session that carries a ChannelSftp (ChannelSftp.connect) and logs its SFTP packets. */
abstract class SessionChannel extends SshClient implements SftpReporter {
    SessionChannel(Object target, Object owner) {
        super(target, owner);
    }

    public abstract void logPacket(NtlmWriter packet, boolean outgoing);
}
