package ValvoTo;

/** The schema helper of a MySQL destination, with its provider settings. */
public class MySqlSchemaHelper extends SchemaHelper {
    protected final DriverSettings settings;

    public MySqlSchemaHelper(SqlExecutor access, DriverSettings settings) {
        super(access);
        this.settings = settings;
    }

    public DriverSettings getSettings() { return settings; }
}
