package ValvoTo;

/**
 * An entry of a connection's queue. ConnectionBase subclasses create them through their factory methods.
 */
public class QueueEntry {
}
