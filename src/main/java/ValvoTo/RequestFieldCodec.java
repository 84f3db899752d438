/*
 * Reads and writes single fields of channel messages held as byte arrays, using NtlmWriter.
 * readField takes the command byte first. For command 98 it then reads the channel id, request
 * type and wants-reply flag, and for any other named field it looks up a format string in
 * requestFormats that lists each value to read in order. The last value read is returned, as raw
 * bytes for the s and m types and as text otherwise. writeField appends one typed value after an
 * optional prefix, and createMessage starts a writer with a zeroed int and short ahead of the
 * command byte.
 */
package ValvoTo;

import java.math.BigInteger;
import java.util.Hashtable;

class RequestFieldCodec extends SecurityContext {
   /**
    * Maps lower-case "requesttype:fieldname" keys to formats: "%" followed by comma-separated
    * types, ending with the wanted field's own type.
    */
   private static Hashtable requestFormats = new Hashtable();

   public static byte[] readField(byte[] data, String fieldName) {
      NtlmWriter reader = new NtlmWriter(data);
      String format = fieldName;
      byte command = reader.readByte();
      // The command byte is returned raw, whatever the command is.
      if (fieldName.equalsIgnoreCase("sshCommand")) {
         return new byte[]{command};
      } else {
         // Only command 98 has the header fields and the name lookup; for other commands fieldName
         // must itself be a format, since its first character is dropped below.
         switch(command) {
         case 98:
            int channelId = reader.readInt();
            if (fieldName.equalsIgnoreCase("channelId")) {
               return StringUtil.toBytes("" + channelId);
            }

            String requestType = reader.readString();
            if (fieldName.equalsIgnoreCase("requestType")) {
               return StringUtil.toBytes(requestType);
            }

            boolean wantsReply = reader.readBoolean();
            if (fieldName.equalsIgnoreCase("wantsReply")) {
               return StringUtil.toBytes("" + wantsReply);
            }

            // a plain field name is resolved to its format through the request type
            if (!fieldName.startsWith("%")) {
               // Request type "pty-req" with field "TerminalHeightRows" becomes
               // "pty-req:terminalheightrows", which maps to "%s,i,i".
               String key = (requestType + ":" + fieldName).toLowerCase();
               if (!requestFormats.containsKey(key)) {
                  throw new SftpException(1500, "Cannot read parameter: field name unknown.");
               }

               format = (String)CollectionUtil.get(requestFormats, key);
            }
            break;
         default:
            break;
         }

         // Each type consumes the next value and overwrites result, so "%s,i,i" reads a string and
         // two ints and returns the second int as decimal text.
         String[] fieldTypes = StringUtil.split(format.substring(1), ",", true);
         // Returned unchanged only when the format yields no types.
         byte[] result = RequestFieldCodec.emptyToken;

         for(int index = 0; index < fieldTypes.length; ++index) {
            String fieldType = fieldTypes[index];
            // s and m are both returned as the bytes readBytes gives, with no conversion to text.
            if (!fieldType.equalsIgnoreCase("s") && !fieldType.equalsIgnoreCase("m")) {
               if (fieldType.equalsIgnoreCase("i")) {
                  result = StringUtil.toBytes("" + reader.readInt());
               } else if (fieldType.equalsIgnoreCase("l")) {
                  result = StringUtil.toBytes("" + reader.readLong());
               } else {
                  if (!fieldType.equalsIgnoreCase("b")) {
                     if (fieldType.equalsIgnoreCase("f")) {
                        result = StringUtil.toBytes("" + reader.readBoolean());
                        continue;
                     }

                     // An unknown type stops the read with error code 1500.
                     throw new SftpException(1500, "Cannot read parameter: field type unknown.");
                  }

                  result = StringUtil.toBytes("" + reader.readByte());
               }
            } else {
               result = reader.readBytes();
            }
         }

         return result;
      }
   }

   public static String readFieldString(byte[] data, String fieldName) {
      return StringUtil.toText(readField(data, fieldName));
   }

   public static byte[] writeField(byte[] prefix, String fieldType, String value) {
      NtlmWriter writer = new NtlmWriter();
      if (prefix != null) {
         writer.writeRaw(prefix);
      }

      int offset = 0;
      int radix = 10;
      // A "0x" prefix switches the numeric types m, l, i and b to base 16, so "0x1F" writes 31;
      // the s, sb and f types use the value whole.
      if (value.startsWith("0x")) {
         offset = 2;
         radix = 16;
      }

      if (fieldType.equalsIgnoreCase("s")) {
         writer.writeString(value);
      } else if (fieldType.equalsIgnoreCase("sb")) {
         writer.writeBlob(StringUtil.regroupBits(8, StringUtil.toBytes(value)));
      } else if (fieldType.equalsIgnoreCase("m")) {
         // toByteArray is two's complement, so a positive value whose top bit is set gains a
         // leading zero byte: 0x80 becomes 00 80.
         writer.writeBlob((new BigInteger(value.substring(offset), radix)).toByteArray());
      } else if (fieldType.equalsIgnoreCase("l")) {
         writer.writeLong(StringUtil.parseLong(value.substring(offset), radix));
      } else if (fieldType.equalsIgnoreCase("i")) {
         // The parsed long is narrowed, keeping only its low 32 bits here and its low 8 bits for
         // b.
         writer.writeInt((int)StringUtil.parseLong(value.substring(offset), radix));
      } else if (fieldType.equalsIgnoreCase("b")) {
         writer.writeByte((byte)((int)StringUtil.parseLong(value.substring(offset), radix)));
      } else {
         if (!fieldType.equalsIgnoreCase("f")) {
            throw new SftpException(1500, "Cannot write parameter: field type unknown.");
         }

         // parseBoolean yields true only for "true" in any letter case; every other value writes
         // false.
         writer.writeBoolean(Boolean.parseBoolean(value));
      }

      return writer.toByteArray();
   }

   public static String bytesToString(byte[] data) {
      return StringUtil.encodeText(StringUtil.formatBits(8, data));
   }

   public static byte[] stringToBytes(String text) {
      return StringUtil.parseBits(8, StringUtil.normalizeHex(text));
   }

   /**
    * The int and the short written as 0 sit before the command byte, and callers append fields
    * after it.
    */
   public static NtlmWriter createMessage(byte command) {
      NtlmWriter writer = new NtlmWriter();
      writer.writeInt(0);
      writer.writeShort(0);
      writer.writeByte(command);
      return writer;
   }

   static {
      // Each format lists the types that precede the named field in that request's payload, then
      // the field's own type; terminal modes, for instance, follow the terminal type string and
      // four ints.
      CollectionUtil.put(requestFormats, "pty-req:terminaltype", "%s");
      CollectionUtil.put(requestFormats, "pty-req:terminalwidthcharacters", "%s,i");
      CollectionUtil.put(requestFormats, "pty-req:terminalheightrows", "%s,i,i");
      CollectionUtil.put(requestFormats, "pty-req:terminalwidthpixels", "%s,i,i,i");
      CollectionUtil.put(requestFormats, "pty-req:terminalheightpixels", "%s,i,i,i,i");
      CollectionUtil.put(requestFormats, "pty-req:terminalmodes", "%s,i,i,i,i,s");
      CollectionUtil.put(requestFormats, "x11-req:singleconnection", "%f");
      CollectionUtil.put(requestFormats, "x11-req:x11authprotocol", "%f,s");
      CollectionUtil.put(requestFormats, "x11-req:x11authcookie", "%f,s,s");
      CollectionUtil.put(requestFormats, "x11-req:x11screennumber", "%f,s,s,i");
      CollectionUtil.put(requestFormats, "env:variablename", "%s");
      CollectionUtil.put(requestFormats, "env:variablevalue", "%s,s");
      CollectionUtil.put(requestFormats, "exec:command", "%s");
      CollectionUtil.put(requestFormats, "exit-status:status", "%i");
      CollectionUtil.put(requestFormats, "exit-signal:signalname", "%s");
      CollectionUtil.put(requestFormats, "exit-signal:coredumped", "%s,f");
      CollectionUtil.put(requestFormats, "exit-signal:errormessage", "%s,f,s");
      CollectionUtil.put(requestFormats, "exit-signal:language", "%s,f,s,s");
      CollectionUtil.put(requestFormats, "subsystem:subsystem", "%s");
      CollectionUtil.put(requestFormats, "xon-xoff:clientcando", "%f");
      CollectionUtil.put(requestFormats, "signal:signalname", "%s");
   }
}
