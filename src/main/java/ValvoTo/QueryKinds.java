package ValvoTo;

import java.util.regex.Pattern;

/**
 * Tells kinds of query apart from their text.
 */
final class QueryKinds {
    /** A SELECT that can return no row: a WHERE that is always false (1=0, 0=1, 1<>1) or LIMIT 0. */
    private static final Pattern SCHEMA_ONLY = Pattern.compile(
            "(?is)^\\s*SELECT\\b.*(\\bWHERE\\s+(1\\s*=\\s*0|0\\s*=\\s*1|1\\s*(<>|!=)\\s*1)|\\bLIMIT\\s+0)\\s*;?\\s*$");

    private QueryKinds() {
    }

    /** Whether the query asks only for the shape of its result (its columns), not for rows. */
    public static boolean isSchemaQuery(String sql) {
        return sql != null && SCHEMA_ONLY.matcher(sql).matches();
    }
}
