package ValvoTo;

interface ChannelHandler {
}
