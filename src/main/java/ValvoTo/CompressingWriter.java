/*
 * Feeds bytes through a deflate engine into an output sink, optionally XOR-masking each compressed
 * byte with a cipher key stream before writing it. writeDeflated pushes input in chunks and drains
 * the engine through a shared 4096-byte buffer. finishDeflater flushes the engine and commits the
 * sink, while flushFinal finishes the stream, appends the engine's trailer and commits.
 * writeShort, writeInt and writeLong write little-endian integers straight to the sink, outside
 * compression and the cipher.
 */
package ValvoTo;

import java.io.IOException;

class CompressingWriter {
	protected CipherState cipher = null;
	
	private byte[] buffer = null;
	protected DeflateEngine deflater = null;
	protected OutputSink output = null;

	public CompressingWriter(OutputSink output, DeflateEngine deflater) {
		this.output = output;
		buffer = new byte[4096];
		this.deflater = deflater;
	}
	public CompressingWriter(OutputSink output) {
		this(output, new DeflateCompressor());
	}
	
	public OutputSink getOutput() {
		return output;
	}
	public void setLevel(int level) {
		if (deflater instanceof DeflateCompressor)
			((DeflateCompressor)deflater).setLevel(level);
	}
	private int drainBuffer() throws IOException {
		int wrote = deflater.deflate(buffer, 0, buffer.length);
		writeEncrypted(buffer, wrote);
		return wrote;
	}
	
	public void writeEncrypted(byte[] buffer, int length) throws IOException {
		if (cipher != null) {
			for (int i = 0; i < length; i++) {
				// XOR with the next key byte, then feed the original byte back into the cipher state:
				byte b = (byte)(buffer[i] ^ cipher.nextKeyByte());
				// The cipher state advances with the unmasked byte, not with the masked one that
				// is written.
				cipher.update(buffer[i]);
				buffer[i] = b;
			}
		}
		
		if (length > 0)
			output.write(buffer, 0, length);
	}
	public void writeDeflated(byte[] buffer, int off, int length) throws IOException {
		while (length > 0) {
			// Input is fed in pieces of at most 1000 bytes; 2500 bytes go in as 1000, 1000, then
			// 500.
			int chunkLength = (length < 1000 ? length : 1000);
			
			this.deflater.setInput(buffer, off, chunkLength);
			while (!this.deflater.needsInput()) {
				if (drainBuffer() > 0)
					continue;
				
				// A drain that produced nothing while the engine still holds input means no
				// progress, so the write fails instead of looping forever.
				if (this.deflater.needsInput())
					break;

				throw new IOException("Failed to deflate input.");
			}

			off += chunkLength;
			length -= chunkLength;
		}
	}
	public void finishDeflater() throws IOException {
		deflater.flush();
		while (!deflater.isFlushed())
			drainBuffer();
		
		this.output.commit();
	}
	public void flushFinal() throws IOException {
		deflater.finish();
		
		while (!deflater.isFinished()) {
			int wrote = drainBuffer();
			if (wrote > 0)
				continue;
			if (deflater.isFinished())
				break;
			
			throw new CodedIOException(199,
					"Unable to deflate all input.");			
		}
		
		// The trailer goes to the sink directly, not through writeEncrypted, so the cipher does
		// not mask it.
		int finalTotalWrote = deflater.readTrailer(buffer, 0, buffer.length);
		if (finalTotalWrote > 0)
			this.output.write(buffer, 0, finalTotalWrote);
		
		this.output.commit();
	}
	public void flush() throws IOException {
		output.flush();
	}

	protected void writeShort(int v) throws IOException {
		// Low byte first: v = 0x1234 writes 0x34, then 0x12.
		output.write((byte)v);
		output.write((byte)(v >> 8));
	}
	protected void writeInt(int v) throws IOException {
		writeShort(v);
		writeShort(v >> 16);
	}	
	protected void writeLong(long v) throws IOException {
		writeInt((int)v);
		writeInt((int)(v >> 32));
	}
}
