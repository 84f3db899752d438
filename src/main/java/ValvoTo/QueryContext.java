package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The planner as result builders and row sources use it: a MetadataSource, switched on and off
 * and given the columns of the tables a source reads under the names those callers use.
 */
public interface QueryContext extends MetadataSource {
    default void setEnabled(boolean enabled) {
        setAvailable(enabled);
    }

    /** Registers columns (by lower-case label and name) for the given tables, from offset on. */
    default void registerColumns(boolean aliasIndexed, boolean rawMode, List<TableRef> tables,
            Hashtable<String, List<ColumnInfo3>> columnsByName, ColumnInfo3[] columns, int offset) throws Exception {
        prepare(aliasIndexed, rawMode, new ArrayList<PropertyPath>(tables), columnsByName, columns, offset);
    }
}
