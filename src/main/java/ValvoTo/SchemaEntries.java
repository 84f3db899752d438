package ValvoTo;

import java.util.ArrayList;

/**
 * The schemas that the system tables scan.
 */
public class SchemaEntries {
    public final ArrayList<SchemaEntry> entries = new ArrayList<SchemaEntry>();

    /** The schema of this name (ignoring case), or null. */
    public SchemaEntry findSchema(String name) {
        for (SchemaEntry e : entries) {
            if (e.schemaName != null && e.schemaName.equalsIgnoreCase(name) || e.name != null && e.name.equalsIgnoreCase(name)) return e;
        }
        return null;
    }
}
