package ValvoTo;

/**
 * How a provider runs a statement it is given.
 */
public enum StatementKind {
    /** Not run by this provider. */
    None,
    /** A query whose rows the provider returns. */
    Query,
    /** A statement that changes rows and returns a count. */
    Update,
    /** A stored procedure call. */
    Procedure
}
