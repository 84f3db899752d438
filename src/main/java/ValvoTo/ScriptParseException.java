package ValvoTo;

/**
 * Error in the structure of a script: an element where it is not allowed. Keeps the element.
 */
public class ScriptParseException extends DataException {
   private final transient ParsedElement element;

   public ScriptParseException(String source, String message, ParsedElement element) {
      super(source, message);
      this.element = element;
   }

   /** The element the error was found at, or null. */
   public ParsedElement getElement() {
      return element;
   }
}
