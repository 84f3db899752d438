package ValvoTo;

interface SftpCallbacks {
}
