/*
 * Holds a catalog name, schema name and opaque reference object, set once in the constructor and
 * only read afterwards.
 */
package ValvoTo;

/**
 * A schema and the catalog that holds it.
 */
public class SchemaInfo {
    private final String catalog, name;
    private final Object reference;

    public SchemaInfo(String catalog, String name, Object reference) {
        this.catalog = catalog;
        this.name = name;
        this.reference = reference;
    }

    public String getCatalog() { return catalog; }
    public String getName() { return name; }
    public Object getReference() { return reference; }
}
