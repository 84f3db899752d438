package ValvoTo;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Renames the columns a cache table is made from so the destination takes them: when names are
 * normalized, or a name does not match the destination's identifier pattern, each character other
 * than a letter, digit or _ becomes _ and a leading digit gets a _ before it; names are cut to the
 * most characters allowed. A name that then repeats an earlier one gets a number at its end.
 */
class ColumnNormalizerBuilder implements ColumnFilter {
    private int maxLength;
    private boolean normalize;
    private Pattern identifierPattern;

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setNormalize(boolean normalize) { this.normalize = normalize; }

    /** The regular expression a name the destination takes as it stands matches. */
    public void setIdentifierPattern(String pattern) { this.identifierPattern = Pattern.compile(pattern); }

    @Override
    public void filter(RowBatch rows) throws Exception {
        if (rows.columns == null) return;
        ColumnInfo[] out = new ColumnInfo[rows.columns.length];
        Set<String> used = new HashSet<String>();
        boolean changed = false;
        for (int i = 0; i < out.length; i++) {
            ColumnInfo c = rows.columns[i];
            String name = unique(normalize(c.getLabel()), used);
            out[i] = name == null || name.equals(c.getLabel()) ? c : ColumnInfo.create(i, c.getTableName(), c.getTableAlias(), name, name, c);
            changed |= out[i] != c;
        }
        if (changed) rows.columns = out;
    }

    /** The name as the destination takes it. */
    String normalize(String name) {
        if (name == null) return null;
        boolean fits = identifierPattern == null || identifierPattern.matcher(name).matches();
        if (normalize || !fits) {
            name = name.replaceAll("[^A-Za-z0-9_]", "_");
            if (name.isEmpty() || Character.isDigit(name.charAt(0))) name = "_" + name;
        }
        return cut(name, 0);
    }

    private String cut(String name, int room) {
        return maxLength > 0 && name.length() + room > maxLength ? name.substring(0, Math.max(0, maxLength - room)) : name;
    }

    private String unique(String name, Set<String> used) {
        if (name == null) return null;
        String n = name;
        for (int k = 1; !used.add(n.toUpperCase()); k++) {
            String suffix = "_" + k;
            n = cut(name, suffix.length()) + suffix;
        }
        return n;
    }
}
