/*
 * Holds one stored routine's catalog, schema, name, kind, return data type and comment as final
 * strings, set once by the constructor and read back through plain getters.
 */
package ValvoTo;

/**
 * A stored routine: its names, kind (PROCEDURE or FUNCTION), return data type and comment.
 */
public class ProcedureInfo {
    private final String catalog, schema, name, type, dataType, comment;

    /**
     * No argument is checked, so any may be null and each getter returns exactly what was passed
     * here.
     */
    public ProcedureInfo(String catalog, String schema, String name, String type, String dataType, String comment) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.dataType = dataType;
        this.comment = comment;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getName() { return name; }
    public String getType() { return type; }
    public String getDataType() { return dataType; }
    public String getComment() { return comment; }
}
