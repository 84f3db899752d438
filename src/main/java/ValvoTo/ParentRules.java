package ValvoTo;

import java.util.Set;

/** The elements that may hold another. */
final class ParentRules {
    static final Set<String> DEFAULT_PARENTS = Set.of("script", "call", "first", "last", "each", "else", "case", "try", "catch", "finally");

    private ParentRules() { }
}
