package ValvoTo;

class SshConnection {
}
