package ValvoTo;

import java.io.IOException;

/**
 * Compressed input that cannot be decoded (for example a match before the start of the data).
 */
public class CorruptDataException extends IOException {
   public CorruptDataException() {
      super("The compressed data is corrupt.");
   }
}
