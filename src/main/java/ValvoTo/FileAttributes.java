/*
 * Holds one file's attributes and reads or writes them in a binary layout that depends on a
 * protocol version number. The reading constructor consumes fields in a fixed order, each gated by
 * a bit in the leading flags word and by the version. writeTo first masks the flags down to the
 * bits the given version writes, then emits the gated fields in order. Times are held in
 * milliseconds and scaled by MILLIS_PER_UNIT on the wire. The other methods are accessors plus
 * mode-string and octal helpers.
 */
package ValvoTo;

public class FileAttributes implements Cloneable {
   /**
    * Scale between wire time units and the millisecond fields. It is public and not final, so
    * changing it alters every later read and write.
    */
   public static long MILLIS_PER_UNIT = 1000L;
   int flags = 0;
   /**
    * Type byte from version 4 on: 2 marks a directory and 3 a symlink.
    */
   int version = 1;
   boolean isDirectory = false;
   boolean isSymlink = false;
   long modifyTime = 0L;
   long createTime = 0L;
   String user = "";
   String group = "";
   int permissions = 0;
   long size = 0L;
   int uid = 0;
   long accessTime = 0L;
   int accessTimeExtra = 0;
   long changeTime = 0L;
   int changeTimeExtra = 0;
   String symlinkTarget = "";
   int major = 0;
   int minor = 0;
   int charset = 0;
   String encoding = "";
   int ttl = 0;
   String comment = "";
   int linkCount = 0;

   FileAttributes() {
   }

   /**
    * Each read advances the reader. A read that is added, dropped or moved shifts every later
    * field.
    */
   FileAttributes(NtlmWriter reader, int protocolVersion) {
      this.flags = reader.readInt();
      // Before version 4 there is no type byte, so directory and symlink status comes from the
      // permission bits further down.
      if (protocolVersion >= 4) {
         this.version = reader.readByte();
         this.isDirectory = this.version == 2;
         this.isSymlink = this.version == 3;
      }

      if ((this.flags & 1) == 1) {
         this.size = reader.readLong();
      }

      if (protocolVersion >= 6) {
         if ((this.flags & 1024) == 1024) {
            this.createTime = reader.readLong();
         }
      }

      // Before version 4, owner and group arrive as numbers and are stored as their decimal text,
      // e.g. 1000 becomes "1000".
      if (protocolVersion < 4) {
         if ((this.flags & 2) == 2) {
            this.user = "" + reader.readInt();
            this.group = "" + reader.readInt();
         }
      } else {
         if ((this.flags & 128) == 128) {
            this.user = reader.readString();
            this.group = reader.readString();
         }
      }

      if ((this.flags & 4) == 4) {
         this.permissions = reader.readInt();
         if (protocolVersion < 4) {
            // Masks the top four bits of the permission word (0xF000) and compares them with the
            // directory and symlink patterns.
            this.isDirectory = (this.permissions & '\uf000') == 16384;
            this.isSymlink = (this.permissions & '\uf000') == '\ua000';
         }
      }

      if (protocolVersion < 4) {
         if ((this.flags & 8) == 8) {
            // Wire values are whole units: with MILLIS_PER_UNIT at 1000, a wire value of 5 becomes
            // 5000. The int is widened to long before the multiply, so the product does not
            // overflow.
            this.accessTime = reader.readInt() * MILLIS_PER_UNIT;
            this.modifyTime = reader.readInt() * MILLIS_PER_UNIT;
         }
      } else {
         if ((this.flags & 8) == 8) {
            this.accessTime = reader.readLong() * MILLIS_PER_UNIT;
            if ((this.flags & 256) == 256) {
               this.uid = reader.readInt();
            }
         }

         if ((this.flags & 16) == 16) {
            this.createTime = reader.readLong() * MILLIS_PER_UNIT;
            if ((this.flags & 256) == 256) {
               this.accessTimeExtra = reader.readInt();
            }
         }

         if ((this.flags & 32) == 32) {
            this.modifyTime = reader.readLong() * MILLIS_PER_UNIT;
            if ((this.flags & 256) == 256) {
               reader.readInt();
            }
         }

         // These values are read only to keep the reader aligned; none of them is stored.
         if ((this.flags & '耀') == 32768) {
            reader.readLong();
            if ((this.flags & 256) == 256) {
               reader.readInt();
            }
         }
      }

      if (protocolVersion >= 4) {
         if ((this.flags & 64) == 64) {
            this.symlinkTarget = reader.readString();
         }
      }

      if (protocolVersion >= 5) {
         if ((this.flags & 512) == 512) {
            this.major = reader.readInt();
            if (protocolVersion >= 6) {
               this.minor = reader.readInt();
            }
         }
      }

      if (protocolVersion >= 6) {
         if ((this.flags & 2048) == 2048) {
            this.charset = reader.readByte();
         }

         if ((this.flags & 4096) == 4096) {
            this.encoding = reader.readString();
         }

         if ((this.flags & 8192) == 8192) {
            this.ttl = reader.readInt();
         }

         if ((this.flags & 16384) == 16384) {
            this.comment = reader.readString();
         }
      }

      // The top bit announces a count of string pairs. Each pair is read and discarded so the
      // reader ends at the right position.
      if ((this.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
         int extendedCount = reader.readInt();

         for(int index = 0; index < extendedCount; ++index) {
            reader.readString();
            reader.readString();
         }
      }

   }

   public void writeTo(NtlmWriter writer, int protocolVersion) {
      int offset = 0;
      int validFlags;
      // Each level keeps a subset of bits. Below 4 only 1, 2, 4 and 8 survive (15). Level 4 keeps
      // 509, which is bit 1 and 4 through 256, without 2. Level 5 adds 512 (1021). Level 6 adds
      // 1024 through 16384 (31741). Bit 32768 and the top bit are never written.
      if (protocolVersion >= 6) {
         validFlags = this.flags & 31741;
      } else if (protocolVersion >= 5) {
         validFlags = this.flags & 1021;
      } else if (protocolVersion >= 4) {
         validFlags = this.flags & 509;
      } else {
         validFlags = this.flags & 15;
      }

      writer.writeInt(validFlags);
      if (protocolVersion >= 4) {
         writer.writeByte(this.version);
      }

      if ((validFlags & 1) == 1) {
         writer.writeLong(this.size);
      }

      if (protocolVersion < 4) {
         if ((validFlags & 2) == 2) {
            // Empty names are replaced by "0" in the object itself, so this write also changes
            // user and group for later reads.
            if (this.user.length() == 0) {
               this.user = "0";
            }

            if (this.group.length() == 0) {
               this.group = "0";
            }

            // Text that is not a decimal int, e.g. "abc", is written as 0 instead of failing the
            // write.
            try {
               writer.writeInt(Integer.parseInt(this.user));
            } catch (Exception e) {
               writer.writeInt(0);
            }

            try {
               writer.writeInt(Integer.parseInt(this.group));
            } catch (Exception e) {
               writer.writeInt(0);
            }
         }
      } else {
         if ((validFlags & 128) == 128) {
            writer.writeString(this.user);
            writer.writeString(this.group);
         }
      }

      if ((validFlags & 4) == 4) {
         writer.writeInt(this.permissions);
      }

      if (protocolVersion < 4) {
         if ((validFlags & 8) == 8) {
            // Division truncates sub-unit milliseconds, e.g. 5999 is written as 5. Below version 4
            // the result is also cut to an int.
            writer.writeInt((int)(this.accessTime / MILLIS_PER_UNIT));
            writer.writeInt((int)(this.modifyTime / MILLIS_PER_UNIT));
         }
      } else {
         if ((validFlags & 8) == 8) {
            writer.writeLong(this.accessTime / MILLIS_PER_UNIT);
            if ((validFlags & 256) == 256) {
               writer.writeInt(this.uid);
            }
         }

         if ((validFlags & 16) == 16) {
            writer.writeLong(this.createTime / MILLIS_PER_UNIT);
            if ((validFlags & 256) == 256) {
               writer.writeInt(this.accessTimeExtra);
            }
         }

         if ((validFlags & 32) == 32) {
            writer.writeLong(this.modifyTime / MILLIS_PER_UNIT);
            if ((validFlags & 256) == 256) {
               writer.writeInt(this.changeTimeExtra);
            }
         }
      }

      if (protocolVersion >= 4 && (validFlags & 64) == 64) {
         writer.writeString(this.symlinkTarget);
      }

      if (protocolVersion >= 5 && (validFlags & 512) == 512) {
         writer.writeInt(this.major);
         if (protocolVersion >= 6) {
            writer.writeInt(this.minor);
         }
      }

      if (protocolVersion >= 6) {
         if ((validFlags & 2048) == 2048) {
            writer.writeByte(this.charset);
         }

         if ((validFlags & 4096) == 4096) {
            writer.writeString(this.encoding);
         }

         if ((validFlags & 8192) == 8192) {
            writer.writeInt(this.ttl);
         }

         if ((validFlags & 16384) == 16384) {
            writer.writeString(this.comment);
         }
      }

   }

   /**
    * Builds a ten-character mode string. The first byte becomes 'd' (100) or 'l' (108), and
    * symlink wins when both apply. Bits 256 down to 1 are then tested for positions 1 to 9, and
    * each missing bit turns its letter into '-' (45). Example: permissions 493 (octal 755) give
    * "-rwxr-xr-x".
    */
   public String getModeString() {
      byte[] mode = TextUtil.toBytes("-rwxrwxrwx");
      if (this.isDirectory || this.getVersion() == 2) {
         mode[0] = 100;
      }

      if (this.isSymlink || this.getVersion() == 3) {
         mode[0] = 108;
      }

      int bit = 256;

      for(int position = 1; bit > 0; ++position) {
         if ((bit & this.permissions) != bit) {
            mode[position] = 45;
         }

         bit /= 2;
      }

      return TextUtil.fromBytes(mode);
   }

   public int getFlags() {
      return this.flags;
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   public long getSize() {
      return this.size;
   }

   public void setSize(long size) {
      this.size = size;
   }

   public int getUid() {
      return this.uid;
   }

   public void setUid(int uid) {
      this.uid = uid;
   }

   public String getSymlinkTarget() {
      return this.symlinkTarget;
   }

   public void setSymlinkTarget(String symlinkTarget) {
      this.symlinkTarget = symlinkTarget;
   }

   public long getCreateTime() {
      return this.createTime;
   }

   public void setCreateTime(long createTime) {
      this.createTime = createTime;
   }

   public int getMajor() {
      return this.major;
   }

   public void setMajor(int major) {
      this.major = major;
   }

   public int getMinor() {
      return this.minor;
   }

   public void setMinor(int minor) {
      this.minor = minor;
   }

   public long getAccessTime() {
      return this.accessTime;
   }

   public void setAccessTime(long accessTime) {
      this.accessTime = accessTime;
   }

   public int getAccessTimeExtra() {
      return this.accessTimeExtra;
   }

   public void setAccessTimeExtra(int accessTimeExtra) {
      this.accessTimeExtra = accessTimeExtra;
   }

   public long getModifyTime() {
      return this.modifyTime;
   }

   public void setModifyTime(long modifyTime) {
      this.modifyTime = modifyTime;
   }

   public int getVersion() {
      return this.version;
   }

   public void setVersion(int version) {
      this.version = version;
   }

   public String getGroup() {
      return this.group;
   }

   public void setGroup(String group) {
      this.group = group;
   }

   public boolean isDirectory() {
      return this.isDirectory;
   }

   public boolean isSymlink() {
      return this.isSymlink;
   }

   public int getTtl() {
      return this.ttl;
   }

   public void setTtl(int ttl) {
      this.ttl = ttl;
   }

   public String getComment() {
      return this.comment;
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   public String getEncoding() {
      return this.encoding;
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public long getChangeTime() {
      return this.changeTime;
   }

   public void setChangeTime(long changeTime) {
      this.changeTime = changeTime;
   }

   public int getChangeTimeExtra() {
      return this.changeTimeExtra;
   }

   public void setChangeTimeExtra(int changeTimeExtra) {
      this.changeTimeExtra = changeTimeExtra;
   }

   public String getUser() {
      return this.user;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public int getPermissions() {
      return this.permissions;
   }

   public void setPermissions(int permissions) {
      this.permissions = permissions;
   }

   /**
    * E.g. 493 gives "755". Any file-type bits held in permissions show up as extra leading digits.
    */
   public String getPermissionsOctal() {
      return Integer.toOctalString(this.permissions);
   }

   /**
    * Empty text clears permissions to 0. Digits outside 0 to 7 make Integer.parseInt throw
    * NumberFormatException.
    */
   public void setPermissionsOctal(String octal) {
      if (TextUtil.isEmpty(octal)) {
         this.permissions = 0;
      } else {
         this.permissions = Integer.parseInt(octal, 8);
      }

   }

   public int getCharset() {
      return this.charset;
   }

   public void setCharset(int charset) {
      this.charset = charset;
   }

   /**
    * A shallow copy from Object.clone. Every field is a primitive or an immutable String, so the
    * copy shares no mutable state.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
