/*
 * Matches text against a file mask by recursive backtracking over both strings. '*' tries every
 * split of the remaining text, '?' takes any one character, and bracket sets take ranges and a
 * leading '!' or '^' for negation. Case-insensitive mode lower-cases both strings first.
 */
package ValvoTo;

/** File mask matching: '*' any run, '?' one character, [a-z] sets; optionally case-insensitive. */
final class GlobMatcher {
    private GlobMatcher() {
    }

    static boolean matches(String text, String mask) {
        return matches(text, mask, false);
    }

    static boolean matches(String text, String mask, boolean ignoreCase) {
        // A null or empty mask matches any text, even empty text.
        if (mask == null || mask.isEmpty()) return true;
        if (ignoreCase) {
            text = text.toLowerCase();
            mask = mask.toLowerCase();
        }
        return match(text, 0, mask, 0);
    }

    private static boolean match(String t, int ti, String m, int mi) {
        while (mi < m.length()) {
            char c = m.charAt(mi);
            if (c == '*') {
                // Tries the longest run first: for "a*c" against "abc", k=3 leaves "" for "c" and
                // fails, and k=2 leaves "c" and succeeds.
                for (int k = t.length(); k >= ti; k--) {
                    if (match(t, k, m, mi + 1)) return true;
                }
                return false;
            }
            // A non-star mask character needs a text character, so running out of text here is a
            // mismatch.
            if (ti >= t.length()) return false;
            if (c == '[') {
                int end = m.indexOf(']', mi + 1);
                // With no closing ']', the '[' falls through and is compared as a literal
                // character.
                if (end > mi) {
                    if (!inSet(t.charAt(ti), m.substring(mi + 1, end))) return false;
                    mi = end + 1;
                    ti++;
                    continue;
                }
            }
            if (c != '?' && c != t.charAt(ti)) return false;
            mi++;
            ti++;
        }
        // Reaching the end of the mask is a match only if the text is used up too.
        return ti == t.length();
    }

    private static boolean inSet(char ch, String set) {
        boolean negate = set.startsWith("!") || set.startsWith("^");
        boolean found = false;
        for (int i = negate ? 1 : 0; i < set.length(); i++) {
            // A range needs three characters, so in the set "a-" both 'a' and '-' are literals.
            if (i + 2 < set.length() && set.charAt(i + 1) == '-') {
                found |= ch >= set.charAt(i) && ch <= set.charAt(i + 2);
                i += 2;
            } else {
                found |= ch == set.charAt(i);
            }
        }
        // For "!a-c", 'b' is found and negate is true, so the result is false.
        return found != negate;
    }
}
