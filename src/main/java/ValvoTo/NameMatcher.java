package ValvoTo;

import java.util.regex.Matcher;

/**
 * The match of a NamePattern against one name.
 */
class NameMatcher {
    private final Matcher matcher;

    NameMatcher(Matcher matcher) {
        this.matcher = matcher;
    }

    /** True when the whole name matches; groups can then be read. */
    public boolean matches() {
        return matcher.matches();
    }

    public String group(int index) {
        return matcher.group(index);
    }
}
