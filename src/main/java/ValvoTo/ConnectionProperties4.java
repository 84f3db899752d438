package ValvoTo;

/**
 * The property set of a connection, as the providers and dialects read it: the Name=Value
 * connection properties, the tables' columns and the connection's log. The connection (Config)
 * implements it.
 */
public interface ConnectionProperties4 {

    /** The value of a connection property, names ignoring case; null when it is not set. */
    String getProperty(String name);

    /** The names of the properties that are set. */
    String[] getPropertyNames();

    /** The columns of a table; null parts match any catalog or schema. */
    ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception;

    /** The connection's log, or null. */
    TraceSink getLogger();

    /** Statement events written to the connection's log (getLogger); dropped when it has none. */
    default ExecutionContext getConnectionInfo() {
        return new ExecutionContext() {
            @Override
            public void log(int level, String caller, String message, String[] format, String module, String category) {
                TraceSink sink = getLogger();
                if (sink != null) sink.log(level, module, (caller == null ? "" : caller) + (format == null ? message : DriverUtils.format(message, format)));
            }
        };
    }
}
