package ValvoTo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*** 操作流压缩器 */
class StreamCompressor
    extends StreamFilter
{
  private InputStream input;
  private OutputStream output;

  // 结果
  private byte[] result = null;

  /*** 压缩等级  1及以下(256KB) | 2(1MB) | 3(16MB) | 4(32MB) | 5+(64MB) 字典大小
   * [default: 1] */
  private int compressionLevel = 1;

  /*** Creates the stream compressor. */
  public StreamCompressor()
  {
    super(33L);
  }

  /*** Returns the byte derived from the dictionary size by compress().
   * @return A one-byte array after compression, otherwise an empty array.
   */
  @Override
  public byte[] getResult()
  {
    if (result != null)
      return result;
    return new byte[0];
  }

  /*** Sets the compression level.
   * @param compressionLevel The compression level.
   */
  public void setCompressionLevel(int compressionLevel)
  {
    this.compressionLevel = compressionLevel;
  }

  // Sets the input stream to compress.
  @Override
  public void bindInput(int inputIndex, InputEndpoint stream)
  {
    super.bindInput(inputIndex, stream);
    // The streams are captured at bind time, so both must be bound before compress() runs.
    input = stream.getInputStream();
  }

  /*** Sets the output stream to put the results in.
   * @param outputIndex   The index of the output stream.
   * @param stream   The stream to use.
   */
  @Override
  public void bindOutput(int outputIndex, OutputEndpoint stream)
  {
    super.bindOutput(outputIndex, stream);
    output = stream.getOutputStream();
  }

  @Override
  public void compress()
      throws SftpException
  {
    // Compress the data.
    try
    {
      CompressorSettings cr = new CompressorSettings();
      configureBufferSize(cr);
      CompressorOutputStream c = new CompressorOutputStream(new OutputSink()
      {
        @Override
        public void write(int b)
            throws IOException
      {
        output.write(b);
      }
      }, cr);
      // Input is read in 1 MB chunks. A read of zero or fewer bytes ends the loop.
      int b = 1024 * 1024;
      byte[] buffer = new byte[b];
      int n = 0;
      while (true)
      {
        n++;
        int r = input.read(buffer, 0, b);
        if (r <= 0)
          break;
        c.write(buffer, 0, r);
      }
      c.finish();

      // 根据字典大小生成结果字节
      n++;
      result = new byte[1];
      // Empty input gives a result byte of 0 instead of one derived from the dictionary size.
      if (cr.getProcessedSize() == 0)
      {
        result[0] = 0;
        return;
      }
      // A floor of 4096 keeps small dictionary sizes from producing a smaller result byte.
      int dictionarySize = Math.max(cr.getDictionarySize(), 4096);
      result[0] = (byte) (CompressExtend.bitLength(dictionarySize - 1) - 23);
    }
    catch (IOException exception)
    {
      throw new SftpException(exception);
    }
  }

  /** Configures the compressor dictionary size based on the compression level.
   */
  private void configureBufferSize(CompressorSettings cr)
  {
    // Levels 1 and below use 256 KB; level 5 and above use 64 MB.
    int dictSize = 0x20000; // 128KB
    if (compressionLevel <= 1)
      dictSize = 0x40000; // 256KB
    else if (compressionLevel == 2)
      dictSize = 0x100000; // 1MB
    else if (compressionLevel == 3)
      dictSize = 0x1000000; // 16MB
    else if (compressionLevel == 4)
      dictSize = 0x2000000; // 32MB
    else
      dictSize = 0x4000000; // 64MB
    try
    {
      // If the size is rejected, the settings keep their previous dictionary size and compression
      // still runs.
      cr.setDictionarySize(dictSize);
    }
    catch (CompressorException e)
    {
    }
  }
}
