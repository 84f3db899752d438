/*
 * Pairs a request kind (0 to 3) with a statement id, and names kinds for messages.
 */
package ValvoTo;

/** A request about a prepared statement: its kind and the statement's id. */
class PrepareRequest {
    public static final int PREPARE = 0, EXECUTE = 1, RESET = 2, CLOSE = 3;
    private static final String[] NAMES = {"PREPARE", "EXECUTE", "RESET", "CLOSE"};
    private final int type;
    private final int statementId;

    public PrepareRequest(int type, int statementId) {
        this.type = type;
        this.statementId = statementId;
    }

    public int getType() {
        return type;
    }

    public int getStatementId() {
        return statementId;
    }

    public static String describe(int type) {
        // Kinds outside the table still get a name, for example 1 gives "EXECUTE" and 7 gives
        // "REQUEST(7)".
        return type >= 0 && type < NAMES.length ? NAMES[type] : "REQUEST(" + type + ")";
    }
}
