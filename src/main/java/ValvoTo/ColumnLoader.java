package ValvoTo;

import java.util.Hashtable;
import java.util.List;

/**
 * Loads the metadata of a table's columns from the connection, in the order of the given column
 * references. Loaded tables are kept in the cache, when one is given.
 */
public class ColumnLoader {

    private final ConnectionProperties4 connection;
    private final Hashtable<String, CacheEntry> cache;

    public ColumnLoader(ConnectionProperties4 connection, Hashtable<String, CacheEntry> cache) {
        this.connection = connection;
        this.cache = cache;
    }

    /** All columns of a table named as [catalog.][schema.]table. */
    public CacheEntry loadTable(String table) throws Exception {
        String key = table.toLowerCase();
        CacheEntry entry = cache == null ? null : cache.get(key);
        if (entry == null) {
            String[] name = new SqlParser(table).parseObjectName();
            entry = new CacheEntry(connection.getColumns(name[0], name[1], name[2]));
            if (cache != null) cache.put(key, entry);
        }
        return entry;
    }

    /**
     * One column for each reference, found by its BaseColumnName (else ColumnName) attribute. A
     * column the table lacks throws when strict is set, else it is read as text.
     */
    public ColumnInfo3[] loadColumns(String table, List<ColumnReference> refs, boolean strict) throws Exception {
        CacheEntry entry = loadTable(table);
        ColumnInfo3[] out = new ColumnInfo3[refs.size()];
        for (int i = 0; i < out.length; i++) {
            ColumnReference ref = refs.get(i);
            String name = ref.getAttribute("BaseColumnName");
            if (name == null) name = ref.getAttribute("ColumnName");
            ColumnInfo3 col = name == null ? null : entry.getColumn(name);
            if (col == null) {
                if (strict) throw new SqlException("ColumnLoader", "Unknown column '" + name + "' in table '" + table + "'.");
                col = new ColumnInfo3(name, java.sql.Types.VARCHAR, 2000);
            }
            out[i] = col;
        }
        return out;
    }
}
