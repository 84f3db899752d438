package ValvoTo;

/**
 * A connection as the engine reads it while it plans and runs a statement: its properties, the
 * options and capabilities its provider set, the converters its values are compared with, and
 * the columns of its tables.
 */
public interface ConnectionContext2 {

    /** The value of a connection property, names ignoring case; null when it is not set. */
    String getProperty(String name);

    /** A provider option, or def when the provider did not set it. */
    String getOption(ConnectionOption option, String def);

    /** A property read as a boolean; def when it is not set or not a boolean. */
    boolean getBoolean(String name, boolean def);

    /** A capability of the provider read as a boolean; def when it is not set. */
    boolean getBoolean(ConfigKey key, boolean def);

    /** A capability of the provider, or null. */
    Object get(ConfigKey key);

    /** The converter that text is compared with first (the connection's culture). */
    Converter getPrimaryCollation();

    /** The converter that breaks ties of the primary one (the invariant culture). */
    Converter getSecondaryCollation();

    /** The columns of a table; null parts match any catalog or schema. */
    ColumnInfo3[] getColumnsOfTable(String catalog, String schema, String table) throws Exception;

    /**
     * The indexed columns of each table a query reads, keyed by the lower-cased table name. Nested
     * queries are left out.
     */
    default java.util.Hashtable<String, CacheEntry> getIndexes(QueryRewriter.Scope scope) throws Exception {
        java.util.Hashtable<String, CacheEntry> indexes = new java.util.Hashtable<String, CacheEntry>();
        InsertNode q = scope.getNode();
        if (q instanceof SelectStatement2) {
            for (PropertyPath table : ((SelectStatement2) q).getSelectedColumns()) addIndexes(table, indexes);
        } else {
            addIndexes(q.getParent(), indexes);
        }
        return indexes;
    }

    private void addIndexes(PropertyPath table, java.util.Hashtable<String, CacheEntry> indexes) throws Exception {
        if (table == null) return;
        if (!table.hasQuery() && table.getName() != null && !indexes.containsKey(table.getName().toLowerCase())) {
            CacheEntry entry = new CacheEntry();
            ColumnInfo3[] columns = getColumnsOfTable(table.getSchema(), table.getTable(), table.getName());
            for (int i = 0; columns != null && i < columns.length; i++) {
                if (columns[i].isIndexed()) entry.addColumn(columns[i]);
            }
            indexes.put(table.getName().toLowerCase(), entry);
        }
        addIndexes(table.getParent(), indexes);
        if (table.getHandler() != null) addIndexes(table.getHandler().getTable(), indexes);
    }

    /** The provider's capabilities. */
    PropertyBag getProviderCapabilities();

    /** The provider behind the connection: its name and capabilities. */
    ConnectionProvider getProvider();

    /** The functions that the engine evaluates for a statement, besides those the server has. */
    default FunctionRegistry getFunctionRegistry(SqlNode query) { return new FunctionRegistry(); }
}
