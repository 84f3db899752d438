package ValvoTo;

/**
 * The connection as the driver's own engine sees it while it runs a statement: its properties
 * (ConnectionProperties4), the figures of the last statement it ran, which @@ROWCOUNT reads, and
 * how the types of its select items are worked out.
 */
public interface Database extends ConnectionProperties4 {
    /** The figures of the last statement, or null before the first. */
    ResultStats getLastResult();

    /** Types the select items that no column gives, e.g. new TypeResolver(new FunctionRegistry()::findFunction). */
    TypeResolver getTypeResolver();
}
