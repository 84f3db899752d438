package ValvoTo;

/**
 * An entry of a connection's pending list. ConnectionBase subclasses create them through their factory methods.
 */
public class PendingEntry {
}
