package ValvoTo;

class SshExecChannel extends ChannelBase {
    SshExecChannel() {
        super("exec");
    }
}
