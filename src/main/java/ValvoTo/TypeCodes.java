package ValvoTo;

import java.sql.Types;

/**
 * SQL type names and java.sql.Types codes, and the kinds of table sources.
 */
final class TypeCodes {

    private static final Object[][] NAMES = {
        {"BIT", Types.BIT}, {"TINYINT", Types.TINYINT}, {"SMALLINT", Types.SMALLINT}, {"INTEGER", Types.INTEGER},
        {"INT", Types.INTEGER}, {"MEDIUMINT", Types.INTEGER}, {"BIGINT", Types.BIGINT}, {"FLOAT", Types.REAL},
        {"REAL", Types.REAL}, {"DOUBLE", Types.DOUBLE}, {"NUMERIC", Types.NUMERIC}, {"DECIMAL", Types.DECIMAL},
        {"CHAR", Types.CHAR}, {"VARCHAR", Types.VARCHAR}, {"TEXT", Types.LONGVARCHAR}, {"LONGVARCHAR", Types.LONGVARCHAR},
        {"DATE", Types.DATE}, {"TIME", Types.TIME}, {"DATETIME", Types.TIMESTAMP}, {"TIMESTAMP", Types.TIMESTAMP},
        {"BINARY", Types.BINARY}, {"VARBINARY", Types.VARBINARY}, {"BLOB", Types.LONGVARBINARY},
        {"LONGVARBINARY", Types.LONGVARBINARY}, {"BOOLEAN", Types.BOOLEAN}, {"BOOL", Types.BOOLEAN},
        {"NCHAR", Types.NCHAR}, {"NVARCHAR", Types.NVARCHAR}, {"CLOB", Types.CLOB}, {"NULL", Types.NULL}
    };

    private TypeCodes() {
    }

    /** The java.sql.Types code of a type name such as "varchar(20)" or "INT UNSIGNED"; Types.OTHER when unknown. */
    public static int fromName(String name) {
        if (name == null) return Types.OTHER;
        String n = name.trim().toUpperCase();
        int cut = n.indexOf('(');
        if (cut >= 0) n = n.substring(0, cut).trim();
        if (n.startsWith("UNSIGNED ")) n = n.substring(9).trim();
        cut = n.indexOf(' ');
        if (cut > 0) n = n.substring(0, cut);
        for (Object[] e : NAMES) {
            if (e[0].equals(n)) return (Integer) e[1];
        }
        return Types.OTHER;
    }

    /** The SQL name of a java.sql.Types code; VARCHAR when the code has none. */
    public static String toTypeName(int type) {
        for (Object[] e : NAMES) {
            if ((Integer) e[1] == type) return (String) e[0];
        }
        return "VARCHAR";
    }

    /** The sources of the statement's FROM clause that the filter accepts, as it maps them. */
    public static NodeList<TableRef> collectTables(SqlNode node, ColumnFilter filter) throws SqlException {
        return FunctionNames.collectTables(node, new TableMatcher() {
            public PropertyPath createSource(PropertyPath source, SourceKind kind) { return filter.mapTable(TableRef.of(source), kind); }

            public boolean isApplicable(PropertyPath source, SourceKind kind) { return filter.accept(TableRef.of(source), kind); }

            public boolean shouldRecurse(PropertyPath source, SourceKind kind) { return !filter.skipChildren(TableRef.of(source), kind); }
        });
    }

    /** True for a source that is a table named directly, not a nested query, join or function. */
    public static boolean isPrefixTable(PropertyPath ref) {
        return ref != null && !ref.hasQuery() && !ref.hasParent() && !ref.hasContext() && ref.getName() != null;
    }
}
