package ValvoTo;

import java.util.HashMap;

/**
 * The SQL Server destination: reached through SQL Server's JDBC driver at the URL given, names
 * quoted in brackets, and tables and columns written in SQL Server's DDL (SqlServerDialect).
 */
public class SqlServerAccess extends ReplicatedAccess {

    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    private static final DialectDef dialect = new SqlServerDialect();

    public SqlServerAccess(ConnectionProperties4 properties) {
        super(properties);
    }

    @Override
    protected DialectDef getDialectDef() { return dialect; }

    @Override
    public String quoteIdentifier(String name) {
        return name == null ? null : "[" + dialect.escapeIdentifier(name, "[", "]") + "]";
    }

    /** SQL Server has no CREATE TABLE ... AS SELECT: the copy of the columns is made by SELECT ... INTO. */
    @Override
    public TableRef createTempTable(TableRef source, TableRef target, boolean dropIfExists, MergeOptions options) throws Exception {
        if (dropIfExists && tableExists(target)) run("DROP TABLE " + fullName(target));
        run("SELECT * INTO " + fullName(target) + " FROM " + fullName(source) + " WHERE 1 = 0");
        return target;
    }

    @Override
    protected DriverLoader loadDriver(String url, String connectionString, HashMap<String, String> props) throws Exception {
        return DriverLoader.load(DRIVER_CLASS_NAME);
    }

    @Override
    protected String getDialectName() { return "SQLServer"; }
}
