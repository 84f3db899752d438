package ValvoTo;

class SftpServer {
}
