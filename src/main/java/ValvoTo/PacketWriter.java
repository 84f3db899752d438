/*
 * Declares a packet output channel. It covers settings for row limit, buffering, compression,
 * encoding and length, raw byte writes, sending a packet and reading the response, and finishing
 * and closing. The interface itself enforces no call order.
 */
package ValvoTo;

import java.io.IOException;

interface PacketWriter {

    public void setMaxRows(int maxRows);

    public void setBuffered(boolean bufferRows) throws IOException;

    public void sendPacket(PacketOutput out) throws IOException, SftpException;

    public void readResponse() throws SftpException, IOException;

    public void setCompressed(boolean compressPacket);

    public void write(byte[] cacheData, int offset, int length) throws IOException;

    public void finishPacket() throws SftpException, IOException;

    public void close() throws IOException;

    public void setEncoding(String encoding);

    public void setLength(long length);
}
