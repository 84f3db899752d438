/*
 * Abstract sink that takes int values one at a time and can be reset, with a static factory that
 * picks the implementation from a mode constant.
 */
package ValvoTo;

public abstract class ChannelSource {
   public static final int MODE_DIRECT = 0;
   public static final int MODE_PIPE = 1;

   public abstract void write(int value) throws Exception;

   public abstract void reset() throws Exception;

   public static ChannelSource create(String path, int mode) throws SqlException {
      ChannelSource out;
      switch(mode) {
      case MODE_DIRECT:
         out = new DirectChannelSource(path);
         break;
      case MODE_PIPE:
         throw new SqlException("NotImplemented", "This feature is not yet implemented.");
      default:
         // Any mode other than the two constants yields null instead of an exception, so callers
         // must check the result.
         out = null;
      }

      return out;
   }
}
