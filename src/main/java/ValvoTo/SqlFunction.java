package ValvoTo;

/**
 * A scalar function of the SQL dialect the driver accepts (not a MySQL one), such as DATEDIFF
 * with a date part.
 */
public abstract class SqlFunction extends ScalarFunction {
    public SqlFunction(String name, int returnType, int minArgs, int maxArgs) {
        super(name, returnType, minArgs, maxArgs);
    }
}
