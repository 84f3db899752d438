package ValvoTo;

import java.util.List;

/**
 * A table or view as the metadata calls list it.
 */
public class TableInfo extends Table {
    public TableInfo(String catalog, String schema, String name, String type, String owner, String remarks,
                     boolean system, List attributes) {
        super(catalog, schema, name, type, owner, remarks, system, attributes);
    }
}
