package ValvoTo;

/**
 * Base of the destination databases that the driver reaches through another JDBC driver: the
 * driver it loaded and the options its statements run under.
 */
public abstract class SqlExecutor {
    /** The destination's JDBC driver, once loaded. */
    public java.sql.Driver driver;
    protected ExecutionOptions options = new ExecutionOptions();

    public ExecutionOptions getOptions() { return options; }

    /** The generic description of a java.sql.Types type. */
    public static TypeInfo typeInfoOf(int sqlType) {
        TypeInfo type = new TypeInfo();
        type.sqlType = sqlType;
        type.jdbcTypeName = SqlTypes.nameOf(sqlType);
        return type;
    }
}
