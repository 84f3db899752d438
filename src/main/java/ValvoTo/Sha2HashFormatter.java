/*
 * Formatter that hashes the attribute value's UTF-8 bytes and returns the digest as text; getInfo
 * describes its arguments.
 */
package ValvoTo;

import java.security.MessageDigest;

public class Sha2HashFormatter extends BaseFormatter implements FunctionInfo {
   @Override
   public String getInfo() {
      return "<rsb:info title='[rss:attr | sha2hash([algorithm][,encodetobase64])]' desc='Computes the SHA-2 hash of the attribute value.'><ns prefix=Miscellaneous    name=http://www.formatters.example/formatters/misc /><input name='algorithm' desc='The algorithm name of the sha2 function. Default is SHA-256.' values='SHA-256, SHA-384, SHA-512' def='SHA-256' /><input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' /><output desc='The base 64 encoded SHA2 hash.'/></rsb:info>";
   }

   @Override
   public String format(String value, String[] args) throws DataException {
      try {
         String algorithm = "SHA-256";
         if (args.length > 0 && !OsUtils.isBlank(args[0])) {
            algorithm = args[0];
         }

         // Any algorithm name MessageDigest accepts is used, not only the three listed. An unknown
         // name, like any other failure here, becomes a DataException carrying the original
         // message.
         MessageDigest digest = MessageDigest.getInstance(algorithm);
         byte[] hash = digest.digest(value.getBytes("utf-8"));
         // A missing second argument means Base64. Otherwise OsUtils.toBoolean decides, defaulting
         // to true.
         if (args.length <= 1 || OsUtils.toBoolean(args[1], true)) {
            return OsUtils.toBase64(hash);
         }
         return OsUtils.toText(OsUtils.encode(hash, true));
      } catch (Exception e) {
         throw new DataException(OsUtils.sourceName(this), e.getMessage());
      }
   }
}
