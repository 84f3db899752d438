package ValvoTo;

/**
 * A connection the engine reads a database through: its properties and tables' columns, and the
 * session values a query can refer to.
 */
public interface DatabaseConnection extends ConnectionProperties4 {

    /** The values bound to the statement's parameters. */
    default ParameterList getParameters() {
        return new ParameterList();
    }

    /** The session variables (@name) set on the connection. */
    default ParameterList getVariables() {
        return new ParameterList();
    }

    /** True when the provider runs the named function itself rather than the engine. */
    default boolean supportsFunction(String name) {
        return true;
    }
}
