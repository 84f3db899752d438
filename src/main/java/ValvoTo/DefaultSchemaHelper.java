package ValvoTo;

/** The schema helper of destinations that need nothing beyond their JDBC metadata. */
public class DefaultSchemaHelper extends SchemaHelper {
    public DefaultSchemaHelper(SqlExecutor access) {
        super(access);
    }
}
