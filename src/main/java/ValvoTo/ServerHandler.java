package ValvoTo;

interface ServerHandler {
}
