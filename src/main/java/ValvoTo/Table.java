package ValvoTo;

import java.util.List;

/**
 * A table or view of a data source: its names, kind, remarks and extra attributes, given as a list
 * of name and value pairs.
 */
public class Table {
    private final String catalog, schema, name, type, owner, remarks;
    private final boolean system;
    private final List attributes;

    public Table(String catalog, String schema, String name, String type, String owner, String remarks,
                 boolean system, List attributes) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.owner = owner;
        this.remarks = remarks;
        this.system = system;
        this.attributes = attributes;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getName() { return name; }
    public String getType() { return type; }
    public String getOwner() { return owner; }
    public String getRemarks() { return remarks; }
    public boolean isSystem() { return system; }
    public List getAttributes() { return attributes; }

    /** The value of the attribute with this name (ignoring case), or null. */
    public String getProperty(String key) {
        if (attributes != null) {
            for (int i = 0; i + 1 < attributes.size(); i += 2) {
                if (String.valueOf(attributes.get(i)).equalsIgnoreCase(key)) {
                    Object v = attributes.get(i + 1);
                    return v == null ? null : v.toString();
                }
            }
        }
        return null;
    }

    public String getInfo(String key) { return getProperty(key); }


}
