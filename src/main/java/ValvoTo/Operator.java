/*
 * Five arithmetic operators, each carrying its SQL symbol, which toString returns so an operator
 * prints as + or %.
 */
package ValvoTo;

/**
 * Arithmetic operators of a PairExpression.
 */
enum Operator {
    PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/"), MOD("%");

    private final String text;

    Operator(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
