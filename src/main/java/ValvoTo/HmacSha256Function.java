/*
 * Formatter that computes an HMAC-SHA256 of the input string, using the UTF-8 bytes of the first
 * parameter as the key. It returns the digest as Base64 by default, or as hex when the optional
 * second parameter is false.
 */
package ValvoTo;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha256Function extends FormatterBase implements FunctionInfo
{
  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | hmacsha256([key], [toBase64])]' desc='Encrypt a string with the passed-in key and HmacSHA256 algorithm.'><ns prefix=String         name=http://ns.example/formatters/string /><input name='key' " +
                               "desc='The string as a secret key used for encryption.' required='true' /><input name='toBase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' required='false' /><output desc='The encrypted result.'/></rsb:info>";
  }

  public String format(String value, String[] args) throws DataException
  {
    if (args.length < 1)
    {
      throw new DataException(DriverUtils.nameOf(this), "You must set at least one parameter.");
    }
    
    // Null or empty input is returned as is, before any key handling.
    if (DriverUtils.isNullOrEmpty(value))
    {
      return value;
    }
    
    try
    {
      byte[] key = args[0].getBytes("UTF-8");
      
      Mac mac = Mac.getInstance("HmacSHA256");
      
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      
      byte[] sign = mac.doFinal(value.getBytes("UTF-8"));
      
      boolean toBase64 = true;
      if (args.length > 1)
      {
        // true is passed as the fallback, so an unparsable flag still gives Base64.
        toBase64 = DriverUtils.parseBoolean(args[1], true);
      }

      if (!toBase64)
      {
        return DriverUtils.asString(DriverUtils.toHex(sign, true));
      }

      return DriverUtils.toBase64(sign);
    }
    catch (Exception e)
    {
      throw new DataException(DriverUtils.nameOf(this), e.toString(), e.getCause());
    }
  }
}
