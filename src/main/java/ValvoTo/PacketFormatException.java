package ValvoTo;

/**
 * A packet from the server does not have the expected layout (too short, bad length or marker).
 */
public class PacketFormatException extends SqlException {
   public PacketFormatException(String message) {
      super("Protocol", message);
   }

   public PacketFormatException(String message, Throwable cause) {
      super("Protocol", message, cause);
   }
}
