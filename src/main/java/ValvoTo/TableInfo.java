package ValvoTo;

import java.util.List;

/**
 * A table or view as the metadata calls list it.
 */
public class TableInfo extends Table {
    /** Cache destination: whether its identifiers are case-sensitive, and its longest column name (-1: no limit). */
    public boolean caseSensitive;
    public int maxColumnLength = -1;

    public TableInfo(String catalog, String schema, String name, String type, String owner, String remarks,
                     boolean system, List attributes) {
        super(catalog, schema, name, type, owner, remarks, system, attributes);
    }
}
