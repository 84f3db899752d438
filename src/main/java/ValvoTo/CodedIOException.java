package ValvoTo;

import java.io.IOException;

/**
 * I/O error with a numeric code.
 */
public class CodedIOException extends IOException {
   private final int code;

   public CodedIOException(int code, String message) {
      super(message);
      this.code = code;
   }

   public int getCode() {
      return code;
   }
}
