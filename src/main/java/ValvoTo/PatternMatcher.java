package ValvoTo;

import java.util.regex.Pattern;

/** A regular expression with java.util.regex flags (2 = case-insensitive). */
class PatternMatcher {
    private final Pattern pattern;

    PatternMatcher(String regex, int flags) {
        pattern = Pattern.compile(regex, flags);
    }

    /** Whether the expression occurs anywhere in the text. */
    public boolean find(String text) {
        return pattern.matcher(text).find();
    }
}
