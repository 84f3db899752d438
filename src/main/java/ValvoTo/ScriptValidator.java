package ValvoTo;

/** Checks the place of an element in a script. */
public final class ScriptValidator {
    private ScriptValidator() { }

    /** An element must have a parent with a name. */
    public static void validate(ParsedElement parent) throws ScriptParseException {
        if (parent == null || DriverUtils.isNullOrEmpty(parent.getQualifiedName())) {
            throw new ScriptParseException("script", "The element has no parent element.", parent);
        }
    }
}
