package ValvoTo;

/**
 * Recognizes functions that return identity or session values.
 */
class IdentityFunctions {
    /**
     * These names must stay upper case, because input is upper-cased before it is compared with
     * them.
     */
    public static String connectionIdFunction = "CONNECTION_ID";
    public static String currentUserFunction = "CURRENT_USER";
    public static String databaseFunction = "DATABASE";
    public static String versionFunction = "VERSION";
    public static String scopeIdentityFunction = "SCOPE_IDENTITY";
    public static String lastInsertIdFunction = "LAST_INSERT_ID";
    public static String userFunction = "USER";

    /**
     * Enumerates the columns of a select query and finds an identity function column.
     * @param sql the query tree
     * @return name of the identity column, or null
     */
    public static String findIdentityColumn(SqlNode sql) {
        // Only select queries are searched; any other node gives null. The first matching function
        // column wins.
        if (sql instanceof SelectQuery) {
            for (ColumnNode node : sql.getColumns()) {
                if (node instanceof FunctionCall) {
                    if (isIdentityFunction(node.getName()))
                        return node.getName();
                }
            }
        }

        return null;
    }

    public static boolean isIdentityFunction(String functionName) {
        // Null becomes an empty string, which matches no name. Upper-casing the input makes the
        // match case-insensitive.
        String test = functionName == null ?
                "" : functionName.toUpperCase(java.util.Locale.ROOT);
        return test.equals(connectionIdFunction) || test.equals(currentUserFunction) ||
                test.equals(databaseFunction) || test.equals(versionFunction) ||
                test.equals(scopeIdentityFunction) || test.equals(lastInsertIdFunction) ||
                test.equals(userFunction);
    }
}
