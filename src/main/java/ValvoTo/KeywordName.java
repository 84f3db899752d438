package ValvoTo;

/** A keyword and the qualified element names that spell it. */
public class KeywordName {
    private final String name;
    private final String[] spellings;

    public KeywordName(String name, String... spellings) {
        this.name = name;
        this.spellings = spellings;
    }

    /** The keyword when the element is one of its spellings, else the element's own name. */
    public String resolve(ParsedElement e) {
        for (String s : spellings) {
            if (s.equalsIgnoreCase(e.getQualifiedName())) return name;
        }
        return e.getQualifiedName();
    }
}
