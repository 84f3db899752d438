package ValvoTo;

/**
 * Matches names against patterns where '*' stands for any run of characters and '?' for one,
 * ignoring case; a null pattern or "*" matches everything.
 */
public class WildcardMatcher {
    public static boolean matches(String name, String pattern) {
        if (pattern == null || pattern.equals("*")) return true;
        if (name == null) return false;
        String n = name.toLowerCase(), p = pattern.toLowerCase();
        int i = 0, j = 0, star = -1, mark = 0;
        while (i < n.length()) {
            if (j < p.length() && (p.charAt(j) == '?' || p.charAt(j) == n.charAt(i))) {
                i++;
                j++;
            } else if (j < p.length() && p.charAt(j) == '*') {
                star = j++;
                mark = i;
            } else if (star >= 0) {
                j = star + 1;
                i = ++mark;
            } else {
                return false;
            }
        }
        while (j < p.length() && p.charAt(j) == '*') j++;
        return j == p.length();
    }
}
