package ValvoTo;

/**
 * One token of SQL text. text and value hold the token with quotes removed; raw holds it as
 * written.
 */
public class Token {

    public static final int EOF = 0, IDENT = 1, QUOTED = 2, STRING = 3, NUMBER = 4, SYMBOL = 5;

    public final int kind;
    public final String text;
    public final String value;
    public final String raw;
    public final int offset;

    public Token(int kind, String text, String raw, int offset) {
        this.kind = kind;
        this.text = text;
        this.value = text;
        this.raw = raw;
        this.offset = offset;
    }

    /** True for a word or symbol equal to s, ignoring case; quoted names and strings never match. */
    public boolean matches(String s) {
        return (kind == IDENT || kind == SYMBOL) && text.equalsIgnoreCase(s);
    }

    public boolean isKeyword(String s) { return matches(s); }

    public boolean is(String s) { return matches(s); }

    public boolean isEmpty() { return kind == EOF; }

    public boolean isEof() { return kind == EOF; }

    public boolean isIdentifier() { return kind == IDENT || kind == QUOTED; }

    public boolean isString() { return kind == STRING; }

    public boolean isNumber() { return kind == NUMBER; }

    @Override
    public String toString() { return kind == EOF ? "end of statement" : raw; }
}
