/*
 * Holds paging and fetch options and converts them to and from a tagged binary payload inside the
 * base options envelope. Each option uses -1 to mean unset, and only set options are written, so
 * parse leaves any absent option at -1.
 */
package ValvoTo;

class ConnectionOptions2 extends BaseOptions {
   private int offset = -1;
   private int limit = -1;
   private int totalRows = -1;
   private int maxRows = -1;
   private int fetchSize = -1;
   private int timeoutSeconds = -1;

   public int getOffset() {
      return this.offset;
   }

   public int getLimit() {
      return this.limit;
   }

   public int getTotalRows() {
      return this.totalRows;
   }

   public int getMaxRows() {
      return this.maxRows;
   }

   public int getFetchSize() {
      return this.fetchSize;
   }

   public int getTimeoutSeconds() {
      return this.timeoutSeconds;
   }

   public void setTotalRows(int value) {
      this.totalRows = value;
   }

   public void setMaxRows(int value) {
      this.maxRows = value;
   }

   /**
    * Tests bit 0 of the inherited flags; setFlagSet sets that bit and keeps the others.
    */
   public boolean isFlagSet() {
      return (this.getFlags() & 1) == 1;
   }

   public void setFlagSet() {
      this.setFlags(this.getFlags() | 1);
   }

   @Override
   public byte[] serialize() {
      // Each set option is written as a short tag from 1 to 6 followed by its int value; for
      // example, offset 10 and fetch size 50 with the rest unset give tag 1, 10, tag 5, 50.
      NtlmWriter packer = new NtlmWriter();
      if (this.offset != -1) {
         packer.writeTag((short)1);
         packer.writeInt(this.offset);
      }

      if (this.limit != -1) {
         packer.writeTag((short)2);
         packer.writeInt(this.limit);
      }

      if (this.totalRows != -1) {
         packer.writeTag((short)3);
         packer.writeInt(this.totalRows);
      }

      if (this.maxRows != -1) {
         packer.writeTag((short)4);
         packer.writeInt(this.maxRows);
      }

      if (this.fetchSize != -1) {
         packer.writeTag((short)5);
         packer.writeInt(this.fetchSize);
      }

      if (this.timeoutSeconds != -1) {
         packer.writeTag((short)6);
         packer.writeInt(this.timeoutSeconds);
      }

      // The header receives 4 and then the payload size before the payload is stored and the base
      // class serializes the whole message.
      this.setHeader(4);
      this.setHeader(packer.size());
      this.setPayload(packer.toBytes());
      return super.serialize();
   }

   @Override
   public void parse(byte[] rawData) {
      super.parse(rawData);
      NtlmWriter unpacker = new NtlmWriter(this.getPayload());

      while(unpacker.remaining() > 0) {
         switch(unpacker.readTag()) {
         case 1:
            this.offset = unpacker.readInt();
            break;
         case 2:
            this.limit = unpacker.readInt();
            break;
         case 3:
            this.totalRows = unpacker.readInt();
            break;
         case 4:
            this.maxRows = unpacker.readInt();
            break;
         case 5:
            this.fetchSize = unpacker.readInt();
            break;
         case 6:
            this.timeoutSeconds = unpacker.readInt();
            break;
         default:
            // An unknown tag still consumes one int, so the tags after it stay aligned.
            unpacker.readInt();
         }
      }

   }
}
