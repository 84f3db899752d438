package ValvoTo;

/** Gives the statement whose schema a schema command reports. */
public interface SchemaSource {
    InsertNode getSchema() throws Exception;

    /** True when the schema is asked for explicitly (not derived from a query run). */
    boolean isExplicit();
}
