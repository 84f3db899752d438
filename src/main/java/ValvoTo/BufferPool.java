package ValvoTo;

import java.util.ArrayDeque;

/**
 * Keeps released BufferChunks of one size for reuse, up to a maximum number.
 */
public class BufferPool {
    private final int chunkSize;
    private final int maxPooled;
    private final ArrayDeque<BufferChunk> free = new ArrayDeque<>();

    public BufferPool(int chunkSize, int maxPooled) {
        this.chunkSize = chunkSize;
        this.maxPooled = maxPooled;
    }

    /** A recycled chunk when one is free, otherwise a new one that returns here on release. */
    public synchronized BufferChunk obtain() {
        BufferChunk chunk = free.poll();
        return chunk != null ? chunk : new BufferChunk(chunkSize, this);
    }

    /** Called by BufferChunk.release; chunks of another size or beyond the maximum are dropped. */
    public synchronized void recycle(BufferChunk chunk) {
        if (chunk.getCapacity() == chunkSize && free.size() < maxPooled && !free.contains(chunk)) {
            free.push(chunk);
        }
    }
}
