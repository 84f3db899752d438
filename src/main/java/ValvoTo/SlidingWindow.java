/*
 * Keeps a circular byte dictionary for LZ-style decoding: literals, stream bytes and
 * back-reference copies are written at writePos, and drain hands out what was written since the
 * last drain. setLimit caps how far the next writes may go; a copy cut short by that cap is
 * remembered and finished by copyPending. highWater records how much of the array has ever held
 * data, which bounds valid distances. Callers set a limit, write, then drain before writePos
 * wraps.
 */
package ValvoTo;

import java.io.DataInputStream;
import java.io.IOException;

public final class SlidingWindow
{
    private final byte[] dict;
    private int highWater = 0;
    private int writePos = 0;
    private int readPos = 0;

    private int limit = 0;
    private int pendingLength = 0;
    private int pendingDistance = 0;

    public SlidingWindow(int size, byte[] presetDict)
    {
        this.dict = new byte[size];
        if (presetDict != null)
        {
            // Only the last size bytes of a longer preset are kept: size 4 with a 6-byte preset
            // copies bytes 2 to 5 and sets writePos to 4.
            this.writePos = Math.min(presetDict.length, size);
            this.highWater = this.writePos;
            // Starting readPos at writePos keeps the preset bytes out of drained output.
            this.readPos = this.writePos;
            System.arraycopy(presetDict, presetDict.length - this.writePos, this.dict, 0, this.writePos);
        }
    }

    public void reset()
    {
        this.readPos = 0;
        this.writePos = 0;
        this.highWater = 0;
        this.limit = 0;
        // After reset, getByteAt(0) wraps to the last slot, so zeroing it makes that read return
        // 0.
        this.dict[(this.dict.length - 1)] = 0;
    }

    public void setLimit(int length)
    {
        // With a 1000-byte array at writePos 900, a length of 200 caps the limit at 1000 and a
        // length of 50 sets it to 950.
        if (this.dict.length - this.writePos <= length) { this.limit = this.dict.length; }
        else
            this.limit = (this.writePos + length);
    }

    public boolean hasRoom()
    {
        return this.writePos < this.limit;
    }

    public boolean hasPending()
    {
        return this.pendingLength > 0;
    }

    public int getPosition()
    {
        return this.writePos;
    }

    public int getByteAt(int distance)
    {
        // Distance 0 is the most recently written byte; distances reaching before slot 0 wrap to
        // the array's end.
        int i = this.writePos - distance - 1;
        if (distance >= this.writePos) i += this.dict.length;
        return this.dict[i] & 0xFF;
    }

    public void putByte(byte value)
    {
        this.dict[(this.writePos++)] = value;
        if (this.highWater < this.writePos) this.highWater = this.writePos;
    }

    public void copyMatch(int distance, int length)
    throws IOException {
        // A distance must point at a byte that has been written, which highWater tracks.
        if ((distance < 0) || (distance >= this.highWater))
            throw new CorruptDataException();
        // Bytes beyond the limit are saved as pending; copying one byte at a time lets overlapping
        // matches repeat, so distance 0 with length 4 writes the last byte four times.
        int i = Math.min(this.limit - this.writePos, length);
        this.pendingLength = (length - i);
        this.pendingDistance = distance;
        int j = this.writePos - distance - 1;
        if (distance >= this.writePos) j += this.dict.length;
        do
        {
            this.dict[(this.writePos++)] = this.dict[(j++)];
            if (j == this.dict.length) j = 0; 
        }while (--i > 0);
        if (this.highWater < this.writePos) this.highWater = this.writePos;
    }

    public void copyPending()
    throws IOException {
        // Reuses copyMatch, which again takes what fits and leaves the rest pending.
        if (this.pendingLength > 0) copyMatch(this.pendingDistance, this.pendingLength);
    }

    public void fill(DataInputStream in, int length)
    throws IOException {
        // Bounded by the array end, not by the limit.
        int i = Math.min(this.dict.length - this.writePos, length);
        in.readFully(this.dict, this.writePos, i);
        this.writePos += i;
        if (this.highWater < this.writePos) this.highWater = this.writePos;
    }

    public int drain(byte[] out, int offset)
    {
        int i = this.writePos - this.readPos;
        // Wrapping here, before the copy, sends the next writes to slot 0 while readPos also moves
        // to 0.
        if (this.writePos == this.dict.length) this.writePos = 0;
        System.arraycopy(this.dict, this.readPos, out, offset, i);
        this.readPos = this.writePos;
        return i;
    }
}
