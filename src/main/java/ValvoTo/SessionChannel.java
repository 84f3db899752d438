package ValvoTo;

abstract class SessionChannel extends SshClient implements SftpReporter {
    SessionChannel(Object target, Object owner) {
        super(target, owner);
    }
}
