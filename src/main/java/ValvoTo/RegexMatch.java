package ValvoTo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pattern and its matcher over one text: found() tells whether the first match exists,
 * findNext() moves to the next one, group(n) reads the current match. A RegexMatch over "" also
 * serves as the compiled pattern: match(text) starts a new search with it.
 */
class RegexMatch {
    private final Pattern pattern;
    private final Matcher matcher;
    private final boolean found;

    /** A search of text with pattern; a null pattern finds nothing. */
    RegexMatch(String text, Pattern pattern) {
        this.pattern = pattern;
        this.matcher = pattern == null ? null : pattern.matcher(text == null ? "" : text);
        this.found = matcher != null && matcher.find();
    }

    /** The pattern, compiled with DOTALL, as a template for match(). */
    static RegexMatch compile(String regex) {
        return new RegexMatch("", Pattern.compile(regex, Pattern.DOTALL));
    }

    RegexMatch match(String text) {
        return new RegexMatch(text, pattern);
    }

    boolean found() {
        return found;
    }

    boolean findNext() {
        return matcher != null && matcher.find();
    }

    /** The group of the current match, null when it took no part. */
    String group(int n) {
        return matcher.group(n);
    }
}
