/*
 * Maps each predicate operator to its SQL text and back. fromText matches the text ignoring case.
 */
package ValvoTo;

/**
 * Operator of a predicate.
 */
public enum CompareOp {
    EQUAL("="), NOT_EQUAL("<>"), SMALLER("<"), SMALLER_EQUAL("<="), BIGGER(">"), BIGGER_EQUAL(">="),
    LIKE("LIKE"), NOT_LIKE("NOT LIKE"), REGEXP("REGEXP"), IN("IN"), NOT_IN("NOT IN"), BETWEEN("BETWEEN"),
    NOT_BETWEEN("NOT BETWEEN"), IS("IS"), IS_NOT("IS NOT"), EXISTS("EXISTS"), NOT_EXISTS("NOT EXISTS"),
    TRUE("TRUE"), FALSE("FALSE");

    private final String text;

    CompareOp(String text) { this.text = text; }

    public String getText() { return text; }

    /** The operator written as text, or null. */
    public static CompareOp fromText(String text) {
        // "!=" is no constant's text, so it is checked first and mapped to NOT_EQUAL. A null text
        // matches nothing and gives null.
        if ("!=".equals(text)) return NOT_EQUAL;
        for (CompareOp op : values()) {
            if (op.text.equalsIgnoreCase(text)) return op;
        }
        return null;
    }
}
