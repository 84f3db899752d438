/*
 * Splits one stream of bytes across the partitions listed in table.partitionIds, each sized by its
 * PartitionInfo. Each byte goes to the current partition's stream, to the writer under that
 * partition's number, and into partitionBuffer. When a partition reaches its size, the buffered
 * content is handed to the writer and the next partition is opened on demand. Partitions of size
 * zero are opened and closed at once, so the writer still sees them. close resets the partition
 * position so the next write starts again at the first partition.
 */
package ValvoTo;

import java.io.IOException;
import java.io.OutputStream;

class PartitionedOutputStream extends OutputStream implements TrackedOutput {
	
	private ChannelDataSink writer = null;
	
	private PartitionTable table = null;
	
	private PartitionInfoSet partitionInfos = null;
	
	private ByteAccumulator partitionBuffer = new ByteAccumulator();
	
	/**
	 * Only read and set from outside; the write methods do not change it.
	 */
	private long bytesWritten = 0;

	/**
	 * Position within table.partitionIds, not the partition number; indexAt turns it into the
	 * number.
	 */
	private int partitionIndex = 0;
	
	private long partitionWritten = 0;
	
	/**
	 * Counts bytes across all partitions and is not reset by close.
	 */
	private long totalWritten = 0;
	
	private boolean partitionOpen = false;
	
	private long partitionLimit = 0;
	
	private OutputStream partitionStream = null;
	
	public PartitionedOutputStream(PartitionTable table, PartitionInfoSet partitionInfos, ChannelDataSink writer) {
		this.writer = writer;
		this.table = table;
		this.partitionInfos = partitionInfos;
	}
	
	public long getBytesWritten() {
		return this.bytesWritten;
	}
	
	public void setBytesWritten(long value) {
		this.bytesWritten = value;
	}
	
	public OutputStream getStream() {
		return this;
	}
	
	public int getOffset() {
		return 0;
	}
	
	public long getTotalWritten() {
		return totalWritten;
	}

	/**
	 * Once every partition is done, openPartition opens nothing, so the byte is buffered and
	 * counted but not sent to the writer.
	 */
	public void write(int value) throws IOException {
		if (!this.partitionOpen) {
			// Switch to Partion.
			skipEmptyPartitions();
			openPartition();
		}
		if (this.partitionStream != null) {
			this.partitionStream.write(value);
		}
		this.partitionBuffer.append(value);
		if (this.partitionOpen) {
			int n = this.table.partitionIds.indexAt(this.partitionIndex);
			this.writer.write(n, new byte[] { (byte) value }, 0, 1);
		}
		this.partitionWritten++;
		this.totalWritten++;
		// Skipping right after closing passes any following zero-size partitions to the writer
		// without waiting for another byte.
		if (this.partitionWritten == this.partitionLimit) {
			// Written all data of Current Partion.
			this.closePartition();
			// Switch to Next Partition. 
			this.skipEmptyPartitions();			
		}
	}
	
	/**
	 * Bytes left over after the last partition is full are ignored. With partition sizes 3 and 5
	 * and 6 bytes written, the first 3 fill and close the first partition, and the next 3 go to
	 * the second, which stays open with 2 bytes of room.
	 */
	public void write(byte b[], int off, int len) {
		int position = off;
		int remain = len;
		while(remain != 0) {
			if (this.partitionIndex >= this.table.partitionIds.count()) {
				// All partition files was wrote, break all loops.
				break;
			}
			if (this.partitionOpen) {
				// Write the data into the current partition
				long budget = this.partitionLimit - this.partitionWritten;
				long capacity = (remain < budget ? remain : budget);
				// Write the data to the partition stream.
				if (this.partitionStream != null) {
					try {
						this.partitionStream.write(b,position,(int)capacity);
					} catch (IOException ex) {
						// This signature declares no checked exception, so the IOException is
						// rethrown as SftpException.
						throw new SftpException(ex);
					}
				}
				this.partitionBuffer.append(b,position,(int)capacity);
				int n = this.table.partitionIds.indexAt(this.partitionIndex);
				this.writer.write(n,b,position,(int)capacity);
				position += (int)capacity;
				this.partitionWritten += capacity;
				this.totalWritten += capacity;
				// Update the Counters
				long delta = budget - capacity;
				remain -= (int)capacity;
				if (delta == 0) {
					// Written all data of Current Partion.
					this.closePartition();
					// Switch to Next Partition. 
					this.skipEmptyPartitions();
				}
			} else {
				// Switch to Partion.
				this.skipEmptyPartitions();
				// If no partition remains, openPartition leaves partitionOpen false and the index
				// check at the top of the loop ends it.
				this.openPartition();
			}
		}
	}
	
	/**
	 * The counter and buffer are reset before the index check, so they are cleared even when no
	 * partition is left to open.
	 */
	private void openPartition() {
		this.partitionWritten = 0;
		this.partitionBuffer.reset();
		if (this.partitionIndex >= this.table.partitionIds.count()) {
			return;
		}
		int n = this.table.partitionIds.indexAt(this.partitionIndex);
		PartitionInfo partition = this.partitionInfos.getPartition(n);
		this.partitionLimit = partition.size;
		this.partitionStream = this.writer.handlePartition(n,partition.location);
		this.partitionOpen = true;
	}
	
	/**
	 * Passes the whole buffered content of the finished partition to the writer, then moves to the
	 * next index and marks nothing open.
	 */
	private void closePartition() {
		int n = this.table.partitionIds.indexAt(this.partitionIndex);
		this.writer.handlePartition(n,this.partitionBuffer.getContent());
		this.partitionStream = null;
		this.partitionIndex++;
		this.partitionWritten = 0;
		this.partitionLimit = 0;
		this.partitionOpen = false;
	}
	
	/**
	 * Stops at the first partition with a nonzero size, or when the list runs out.
	 */
	private void skipEmptyPartitions() {
		while (this.partitionIndex < this.table.partitionIds.count()) {
			int i = this.table.partitionIds.indexAt(this.partitionIndex);
			PartitionInfo partition = this.partitionInfos.getPartition(i);
			if (partition.size == 0) {
				this.openPartition();
				this.closePartition();
				continue;
			}
			break;
		}
	}
	
	public void flush() {
	}

	/**
	 * Clears the partition state so writing restarts at the first partition; totalWritten and
	 * bytesWritten are kept.
	 */
	public void close() throws SftpException {
		try {
			super.close();
		} catch (IOException e) {
			throw new SftpException(e);
		}
		this.partitionStream = null;
		this.partitionIndex = 0;
		this.partitionWritten = 0;
		this.partitionLimit = 0;
		this.partitionOpen = false;
	}

}
