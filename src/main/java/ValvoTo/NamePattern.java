package ValvoTo;

import java.util.regex.Pattern;

/**
 * A compiled regular expression for file names.
 */
class NamePattern {
    private final Pattern pattern;

    public NamePattern(String regex) {
        pattern = Pattern.compile(regex);
    }

    public NameMatcher match(String text) {
        return new NameMatcher(pattern.matcher(text));
    }
}
