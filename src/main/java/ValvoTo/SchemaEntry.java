package ValvoTo;

/**
 * A schema that the system tables list: its name, the name it is reported under, and the data
 * context that answers its metadata calls.
 */
public class SchemaEntry {
    public final String name;
    public final String schemaName;
    public final DataContext metadata;

    public SchemaEntry(String name, String schemaName, DataContext metadata) {
        this.name = name;
        this.schemaName = schemaName;
        this.metadata = metadata;
    }
}
