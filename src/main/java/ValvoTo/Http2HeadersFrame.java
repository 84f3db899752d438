/*
 * Builds and parses HTTP/2 HEADERS frames and carries the HPACK coding they use. serialize lays
 * out an optional pad length, the priority fields, the encoded header block and zero padding, then
 * hands the payload to the base frame; parseFrame reads them back in the same order and decodes
 * the block. encodeHeaders and decodeHeaders update the encoder and decoder dynamic tables held in
 * the shared Http2Context settings, so header blocks must be coded in the order they go on the
 * wire.
 */
package ValvoTo;

import java.util.Vector;

class Http2HeadersFrame extends Http2Frame {
  /**
   * Passed to encodeHeaders as its huffman switch, so it decides whether name and value strings
   * are Huffman coded; it stays true unless setEndOfStream changes it.
   */
  private boolean endOfStream = true;
  private int padLength = 0;
  private int padding = 0;
  private int streamDependency = 0;
  /**
   * Names that isConnectionHeader treats as connection-specific, compared without case.
   */
  private static final String[] hopByHopHeaders = new String[]{"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"};
  private Vector headers = new Vector();
  private Http2Context context = null;

  public void setEndOfStream(boolean eos) {
    endOfStream = eos;
  }

  public Vector getHeaders() {
    return this.headers;
  }

  /**
   * HTTP/2 flag bits: 1 is END_STREAM, 4 END_HEADERS and 32 PRIORITY; serialize and parseFrame
   * test 8, PADDED, directly.
   */
  public boolean hasEndStreamFlag() {
    return (getFlags() & 1) == 1;
  }

  public boolean hasEndHeadersFlag() {
    return (getFlags() & 4) == 4;
  }

  public boolean hasPriorityFlag() {
    return (getFlags() & 32) == 32;
  }

  public void setEndStreamFlag() {
    setFlags(getFlags() | 1);
  }

  public void setEndHeadersFlag() {
    setFlags(getFlags() | 4);
  }

  public Http2HeadersFrame(Http2Context context) {
    this.context = context;
  }

  /**
   * True for any listed hop-by-hop name, or for "te" with any value other than "trailers";
   * headerValue is read only when the name is "te".
   */
  public static boolean isConnectionHeader(String headerName, String headerValue) {
    for(int i = 0; i < hopByHopHeaders.length; ++i) {
      if (headerName.equalsIgnoreCase(hopByHopHeaders[i])) {
        return true;
      }

      if (headerName.equalsIgnoreCase("te") && !headerValue.equalsIgnoreCase("trailers")) {
        return true;
      }
    }

    return false;
  }

  @Override
  public byte[] serialize() {
    NtlmWriter streamPayload = new NtlmWriter();
    // A positive padLength writes the pad length byte first and sets the PADDED flag so the
    // receiver strips the padding.
    if (padLength > 0) {
      streamPayload.writeByte(padLength);
      setFlags(getFlags() | 8);
    }

    if (hasPriorityFlag()) {
      streamPayload.writeInt(streamDependency);
      streamPayload.writeByte(padding);
    }

    // Encodes the context's header list, not this frame's headers field, using the encoder table
    // and connection-header list from the settings.
    streamPayload.writeRaw(encodeHeaders(endOfStream, context.headers, context.getSettings().getEncoderTable(), context.getSettings().getConnectionHeaders()));
    if (padLength > 0) {
      streamPayload.writeRaw(new byte[padLength]);
    }

    // Type 1 is HEADERS; the flags and payload must be set before the base class writes the frame
    // header.
    setType(1);
    setPayload(streamPayload.toByteArray());
    return super.serialize();
  }

  @Override
  public void parseFrame(byte[] streamPayload) {
    super.parseFrame(streamPayload);
    NtlmWriter binaryLog = new NtlmWriter(getPayload());
    // A pad length at or above the frame length is a PROTOCOL_ERROR.
    if ((getFlags() & 8) == 8) {
      padLength = binaryLog.readByte() & 255;
      if (padLength >= getLength()) {
        throw new SftpException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
      }
    }

    if (hasPriorityFlag()) {
      streamDependency = binaryLog.readInt();
      padding = binaryLog.readByte() & 255;
    }

    byte[] remaining = binaryLog.readRemaining();
    // The trailing padLength bytes are padding and are left out of the header block.
    headers = decodeHeaders(remaining, 0, remaining.length - padLength, context);
  }

  // HPACK integer with an N-bit prefix
  public static byte[] encodeInteger(int I, int N) {
    NtlmWriter output = new NtlmWriter();
    // Values below 2^N-1 fit in the prefix. Larger values write 2^N-1, then the rest in 7-bit
    // groups, lowest first, with bit 128 marking that more follow: for I=1337 and N=5 the bytes
    // are 31, 154 (26+128) and 10. Callers OR their pattern bits into the first byte.
    int boundaryValue = (1 << N) - 1;
    if (I < boundaryValue) {
      output.writeByte((byte)(I & 255));
    } else {
      output.writeByte((byte)(boundaryValue & 255));
      for(I -= boundaryValue; I >= 128; I /= 128) {
        output.writeByte((byte)((I % 128 + 128 | 0) & 255));
      }

      output.writeByte((byte)(I & 255));
    }

    return output.toBytes();
  }

  public static int decodeInteger(NtlmWriter binaryLog, int N) {
    // Reverses encodeInteger: the first byte is masked to N bits, then each continuation byte adds
    // its low 7 bits shifted by m; for 31, 154, 10 with N=5 this gives 31+26+10*128 = 1337.
    int boundaryValue = (1 << N) - 1;
    int I = (binaryLog.readByte() & 255) & boundaryValue;
    if (I < boundaryValue) {
      return I;
    } else {
      int m = 0;
      int nextByte;

      do {
        nextByte = binaryLog.readByte() & 255;
        // m takes the values 0, 7, 14, 21 and 28, so at most five continuation bytes are accepted;
        // the long sum catches overflow before the int cast.
        if (m > 28) {
          throw new SftpException(1, "COMPRESSION_ERROR: Received HPACK integer exceeds the maximum supported value");
        }
        long value = (long) I + (long) (nextByte & 127) * (1L << m);
        if (value > Integer.MAX_VALUE) {
          throw new SftpException(1, "COMPRESSION_ERROR: Received HPACK integer exceeds the maximum supported value");
        }
        I = (int) value;
        m += 7;
      } while((nextByte & 128) == 128);

      return I;
    }
  }

  public static byte[] encodeHeaders(boolean huffman, Vector headers, DynamicTable dt, String connectionHeaders) {
    String[] connectionHeadersList = connectionHeaders.length() > 0 ? StringUtil.split(connectionHeaders, ",", true) : new String[0];
    NtlmWriter binaryLog = new NtlmWriter();

    // For each header, an exact table match is sent as an indexed field, a name match as a literal
    // with an indexed name, and anything else as a literal with a new name string. Connection
    // headers use the 4-bit form and never enter the table.
    for(int h = 0; h < headers.size(); ++h) {
      boolean isConnectionHeader = false;
      String name = ((HeaderField)headers.get(h)).getName().toLowerCase();
      String value = ((HeaderField)headers.get(h)).getValue();

      for(int i = 0; i < connectionHeadersList.length; ++i) {
        if (name.equalsIgnoreCase(connectionHeadersList[i])) {
          isConnectionHeader = true;
          break;
        }
      }

      int index;
      if ((index = dt.indexOfField(new HeaderField(name, value))) != -1) {
        byte[] data = encodeInteger(index, 7);
        data[0] = (byte)((data[0] | 128) & 255);
        binaryLog.writeRaw(data);
      } else {
        if ((index = dt.indexOfName(name)) != -1) {
          byte[] data = null;
          if (isConnectionHeader) {
            data = encodeInteger(index, 4);
            // Clears the top four bits, giving the 0000 pattern of a literal without indexing.
            data[0] = (byte)((data[0] & 15) & 255);
          } else {
            data = encodeInteger(index, 6);
            data[0] = (byte)((data[0] | 64) & 255);
          }

          binaryLog.writeRaw(data);
        } else {
          if (isConnectionHeader) {
            binaryLog.writeRawByte((byte) 0);
          } else {
            binaryLog.writeRawByte((byte) 64);
          }

          byte[] data;
          int len;
          if (huffman) {
            data = HuffmanCodec.encode(name);
            len = data.length;
            byte[] encodedlen = encodeInteger(len, 7);
            // Bit 128 on the length's first byte marks a Huffman-coded string.
            encodedlen[0] |= 128;
            binaryLog.writeRaw(encodedlen);
            binaryLog.writeRaw(data, 0, len);
          } else {
            binaryLog.writeRaw(encodeInteger(name.length(), 7));
            binaryLog.writeRaw(StringUtil.toBytes(name));
          }
        }

        if (huffman) {
          byte[] data = HuffmanCodec.encode(value);
          int len = data.length;
          byte[] encodedlen = encodeInteger(len, 7);
          encodedlen[0] |= 128;
          binaryLog.writeRaw(encodedlen);
          binaryLog.writeRaw(data, 0, len);
        } else {
          binaryLog.writeRaw(encodeInteger(value.length(), 7));
          binaryLog.writeRaw(StringUtil.toBytes(value));
        }

        if (!isConnectionHeader) {
          // Indexed literals are mirrored into the encoder table so later identical fields can be
          // sent by index.
          dt.add(name, value);
          dt.setMaxSize(4096);
        }
      }
    }

    return binaryLog.toByteArray();
  }

  private static String decodeString(NtlmWriter binaryLog) {
    String returnVal = "";
    // The Huffman bit is peeked before decodeInteger consumes the byte, and its 7-bit prefix then
    // masks that bit out of the length.
    boolean huffman = (binaryLog.peek(binaryLog.position()) & 128) == 128;
    int stringLength = decodeInteger(binaryLog, 7);
    if (huffman) {
      returnVal = HuffmanCodec.decode(binaryLog.readBytes(stringLength));
    } else {
      returnVal = StringUtil.fromBytes(binaryLog.readBytes(stringLength));
    }

    return returnVal;
  }

  public static Vector decodeHeaders(byte[] data, int offset, int length, Http2Context context) {
    DynamicTable dt = context.getSettings().getDecoderTable();
    Vector headers = new Vector();
    NtlmWriter binaryLog = new NtlmWriter(data);

    // The first byte's top bits pick the form: 1 is indexed, 01 is a literal with incremental
    // indexing, 0001 is never indexed, 0000 is without indexing, and 001 is a table size update. A
    // prefix of exactly 64, 16 or 0 means the name follows as a string, so that byte is skipped
    // first.
    while(binaryLog.position() + offset < length) {
      String name = "";
      String value = "";
      byte firstByte = (byte) binaryLog.peek(binaryLog.position());
      int index;
      if ((firstByte & 128) == 128) {
        index = decodeInteger(binaryLog, 7);
        name = dt.entryAt(index).getName();
        value = dt.entryAt(index).getValue();
      } else if ((firstByte & 64) == 64) {
        if (firstByte != 64) {
          index = decodeInteger(binaryLog, 6);
          name = dt.entryAt(index).getName();
        } else {
          binaryLog.readByte();
          name = decodeString(binaryLog);
        }

        value = decodeString(binaryLog);
        // Only this form is added to the decoder table, which is then bounded by the header table
        // size setting.
        dt.add(name, value);
        dt.setMaxSize(context.getSettings().getHeaderTableSize());
      } else if ((firstByte & 240) == 16) {
        if (firstByte != 16) {
          index = decodeInteger(binaryLog, 4);
          name = dt.entryAt(index).getName();
        } else {
          binaryLog.readByte();
          name = decodeString(binaryLog);
        }

        value = decodeString(binaryLog);
      } else if ((firstByte & 15) == firstByte) {
        if (firstByte != 0) {
          index = decodeInteger(binaryLog, 4);
          name = dt.entryAt(index).getName();
        } else {
          binaryLog.readByte();
          name = decodeString(binaryLog);
        }

        value = decodeString(binaryLog);
      } else if ((firstByte & 32) == 32) {
        // dynamic table size update
        index = decodeInteger(binaryLog, 5);
        // A size above the current header table size is a COMPRESSION_ERROR. Otherwise it becomes
        // the new setting and table bound, and no header is produced.
        if (index > context.getSettings().getHeaderTableSize()) {
          throw new SftpException(1, "COMPRESSION_ERROR: Received dynamic table size update exceeds SETTINGS_HEADER_TABLE_SIZE");
        }
        context.getSettings().setHeaderTableSize(index);
        dt.setMaxSize(index);
        context.getSettings().log("HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + index + ".", "Info");
        continue;
      }

      headers.add(new HeaderField(name, value));
    }

    return headers;
  }
}
