package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection seen by the system tables: its name and the schemas it reaches, each with the
 * data context that lists its objects.
 */
public class ConnectionInfo {
    public final String name;
    public final List<SchemaEntry> schemas = new ArrayList<SchemaEntry>();

    public ConnectionInfo(String name) {
        this.name = name;
    }
}
