/*
 * A fixed-size byte buffer with a write cursor that can hand itself back to the pool that owns it.
 * write appends at the cursor and throws when the bytes would pass the capacity. release rewinds
 * the cursor and, when a pool was given, recycles the chunk through it.
 */
package ValvoTo;

public class BufferChunk {
  private byte[] data;
  private int position;
  private BufferPool pool;

  public BufferChunk(int size, BufferPool pool) {
    this.data = new byte[size];
    this.position = 0;
    this.pool = pool;
  }

  public byte[] getData() {
    return data;
  }

  public int getPosition() {
    return position;
  }

  public int getCapacity() {
    return data.length;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void release() {
    this.position = 0;
    if (null != pool) {
      pool.recycle(this);
    }
  }

  public void write(byte[] buffer, int startOffset,int length) throws Exception {
    if (getPosition() + length > getCapacity())
      throw new Exception("Buffer size is not enough.");

    System.arraycopy(buffer, startOffset, data, position, length);
    position += length;
  }

  public BufferChunk copyPrefix(int length) {
    // The copy has a null pool, so releasing it only rewinds its position.
    BufferChunk chunk = new BufferChunk(length, null);
    System.arraycopy(data, 0, chunk.getData(), 0, length);
    chunk.setPosition(length);
    return chunk;
  }
}
