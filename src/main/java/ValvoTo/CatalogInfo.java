/*
 * Pairs a catalog name with an optional reference object; fromNames wraps plain names, one per
 * element in order, each with a null reference, and fails on a null array.
 */
package ValvoTo;

/**
 * A catalog (a MySQL database when databases are reported as catalogs).
 */
public class CatalogInfo {
    private final String name;
    private final Object reference;

    public CatalogInfo(String name, Object reference) {
        this.name = name;
        this.reference = reference;
    }

    public static CatalogInfo[] fromNames(String[] names) {
        CatalogInfo[] list = new CatalogInfo[names.length];
        for (int i = 0; i < names.length; i++) list[i] = new CatalogInfo(names[i], null);
        return list;
    }

    public String getName() { return name; }
    public Object getReference() { return reference; }
}
