package ValvoTo;

import java.util.LinkedList;

/**
 * Queue of byte chunks read from a packet stream.
 */
class PacketQueue
{
	/**
	 * Null when built with the no-argument constructor; readChunk and writeChunk need a source.
	 */
	private PacketStream source;

	private LinkedList<byte[]> chunks;

	PacketQueue()
	{
		chunks = new LinkedList<byte[]>();
	}

	PacketQueue(PacketStream source)
	{
		this.source = source;
		chunks = new LinkedList<byte[]>();
	}

	public int size()
	{
		// Total in bytes across all chunks, not the number of chunks.
		int size = 0;
		for (byte[] chunk : chunks)
		{
			size += chunk.length;
		}
		return size;
	}

	public void addChunk(byte[] buffer)
	{
		chunks.add(buffer);
	}

	public boolean hasChunks()
	{
		return chunks.size() > 0;
	}

	public byte[] readChunk(boolean loadNext)
		throws SqlException
	{
		return readChunk(loadNext, false);
	}

	public byte[] readChunk(boolean loadNext, boolean peek)
		throws SqlException
	{
		// Has a pending error occurred?
		if (source.getError() != null)
		{
			throw source.getError();
		}
		// Return the first chunk
		if (chunks.size() > 0)
		{
			byte[] first = chunks.get(0);
			// Do we need to remove the chunk?
			if (peek == false)
			{
				chunks.remove(first);
			}
			return first;
		}
		// Load the next packet?
		else if (loadNext)
		{
			// The list is replaced by the next packet's chunks. If that packet is empty, the
			// recursion keeps reading packets until one has data.
			chunks = source.readPacket().chunks;
			return readChunk(loadNext, peek);
		}
		else
		{
			return null;
		}
	}

	public void writeChunk(byte[] bytes)
	{
		source.write(bytes);
	}

	LinkedList<byte[]> getChunks()
	{
		return chunks;
	}
}
