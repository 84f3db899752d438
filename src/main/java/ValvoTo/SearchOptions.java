package ValvoTo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * How a procedure search matches the catalog, schema and name asked for (null asks for all) and
 * orders what it finds.
 */
class SearchOptions {
    /** The names asked for are LIKE patterns (% any text, _ one character); false matches them as written. */
    public boolean usePatterns;
    /** Names match with case; false ignores case. */
    public boolean caseSensitive;
    /** Sorts by catalog, schema and name. */
    public boolean sorted;
    /** Keeps functions as well as procedures; false keeps procedures only. */
    public boolean includeFunctions;

    /** The procedures of a data context's list that the search asks for. */
    ProcedureInfo[] select(ProcedureInfo[] found, String catalog, String schema, String name) {
        if (found == null) return null;
        List<ProcedureInfo> out = new ArrayList<ProcedureInfo>();
        for (ProcedureInfo p : found) {
            if (p != null && matches(catalog, p.getCatalog()) && matches(schema, p.getSchema()) && matches(name, p.getName())
                    && (includeFunctions || !"FUNCTION".equalsIgnoreCase(p.getType()))) {
                out.add(p);
            }
        }
        if (sorted) {
            Comparator<String> order = Comparator.nullsFirst(caseSensitive ? Comparator.<String>naturalOrder() : String.CASE_INSENSITIVE_ORDER);
            out.sort(Comparator.comparing(ProcedureInfo::getCatalog, order).thenComparing(ProcedureInfo::getSchema, order)
                    .thenComparing(ProcedureInfo::getName, order));
        }
        return out.toArray(new ProcedureInfo[0]);
    }

    /** A part that the data context did not report (null) is not filtered on. */
    private boolean matches(String wanted, String value) {
        if (wanted == null || value == null) return true;
        if (!usePatterns) return caseSensitive ? wanted.equals(value) : wanted.equalsIgnoreCase(value);
        StringBuilder re = new StringBuilder();
        for (char ch : wanted.toCharArray()) re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        return Pattern.compile(re.toString(), Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE)).matcher(value).matches();
    }
}
