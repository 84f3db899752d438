package ValvoTo;

/** Escapes a name for use between the given quote characters. */
public final class IdentifierEscaper {
    private IdentifierEscaper() {
    }

    /** Doubles every closing quote inside the name: a]b with "[", "]" gives a]]b. */
    public static String escape(String name, String open, String close) {
        if (name == null) return "";
        return close == null || close.isEmpty() ? name : name.replace(close, close + close);
    }
}
