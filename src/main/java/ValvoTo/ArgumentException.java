package ValvoTo;

/**
 * A required argument is missing (null); the message names the parameter.
 */
public class ArgumentException extends CommandException {
   public ArgumentException(String paramName) {
      super("Value cannot be null. Parameter name: " + paramName);
   }
}
