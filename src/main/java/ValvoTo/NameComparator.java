package ValvoTo;

import java.util.Comparator;

/** Orders names ignoring case, so that names differing only in case share one map entry. */
public class NameComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }
}
