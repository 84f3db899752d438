package ValvoTo;

/** Appends identifiers to SQL text, quoted the MySQL way. */
public final class SqlIdentifiers {
    private SqlIdentifiers() {
    }

    /** Appends the name in backticks, doubling backticks inside it. */
    public static StringBuilder appendQuoted(StringBuilder sb, String name) {
        return sb.append('`').append(IdentifierEscaper.escape(name, "`", "`")).append('`');
    }
}
