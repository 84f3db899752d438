package ValvoTo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Names of the aggregate functions, and list helpers that pick items with a Ranker.
 */
public final class FunctionNames {

    public static final String AVG = "AVG", BIT_AND = "BIT_AND", BIT_OR = "BIT_OR", BIT_XOR = "BIT_XOR", COUNT = "COUNT",
            GROUP_CONCAT = "GROUP_CONCAT", MAX = "MAX", MIN = "MIN", STDDEV = "STDDEV", SUM = "SUM", VARIANCE = "VARIANCE";

    private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList(AVG, BIT_AND, BIT_OR, BIT_XOR, COUNT, GROUP_CONCAT,
            MAX, MIN, STDDEV, SUM, VARIANCE, "STD", "STDDEV_POP", "STDDEV_SAMP", "VAR_POP", "VAR_SAMP", "JSON_ARRAYAGG", "JSON_OBJECTAGG"));

    private FunctionNames() {
    }

    /** True for the name of an aggregate function, ignoring case. */
    public static boolean isAggregate(String name) {
        return name != null && AGGREGATES.contains(name.toUpperCase(Locale.ROOT));
    }

    /** Adds to out the items that the ranker ranks 0 or more, in order. */
    public static <T> void findMatches(List<? extends T> items, List<? super T> out, Ranker ranker) {
        for (T item : items) {
            if (ranker.rank((Rankable) (Object) item) >= 0) out.add(item);
        }
    }

    /** Adds to out the items that the ranker keeps; same as findMatches. */
    public static <T> void filter(List<? extends T> items, List<? super T> out, Ranker ranker) {
        findMatches(items, out, ranker);
    }

    /** The sources of the statement's FROM clause that the matcher collects, as TableRefs. */
    public static NodeList<TableRef> collectTables(SqlNode node, TableMatcher matcher) throws SqlException {
        NodeList<TableRef> out = new NodeList<TableRef>();
        for (PropertyPath p : collectColumns(node, matcher)) out.add(TableRef.of(p));
        return out;
    }

    /** The named tables of the statement, nested joins and nested queries included. */
    public static NodeList<TableRef> collectTables(SqlNode node) throws SqlException {
        return collectTables(node, new TableMatcher() {
            public PropertyPath createSource(PropertyPath source, SourceKind type) { return source; }

            public boolean isApplicable(PropertyPath source, SourceKind type) { return type == SourceKind.SimpleTable; }

            public boolean shouldRecurse(PropertyPath source, SourceKind type) { return true; }
        });
    }

    /** The sources of the statement's FROM clause that the matcher collects. */
    public static NodeList<PropertyPath> collectColumns(SqlNode node, TableMatcher matcher) throws SqlException {
        NodeList<PropertyPath> out = new NodeList<PropertyPath>();
        new TableCollector(out, matcher).visitNode(node);
        return out;
    }

    /** The SQL name of a java.sql.Types code. */
    public static String toTypeName(int sqlType) {
        try {
            return java.sql.JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return "VARCHAR";
        }
    }
}
