package ValvoTo;

/**
 * The kind of a statement, as the parser and the providers tell them apart.
 */
public enum StatementType {
    UNKNOWN, UNPARSED, SELECT, INSERT, UPDATE, DELETE, CACHE, ADD_COLUMN, DROP_COLUMN, ALTER_COLUMN
}
