package ValvoTo;

/** Names that the rewriters make up for tables and columns. */
final class Identifiers {
    private Identifiers() {
    }

    /** The name with every character other than a letter, digit or '_' replaced by '_'; "_" for an empty name. */
    static String sanitize(String name) {
        if (name == null || name.isEmpty()) return "_";
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        if (Character.isDigit(sb.charAt(0))) sb.insert(0, '_');
        return sb.toString();
    }
}
