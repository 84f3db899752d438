package ValvoTo;

/**
 * An entry of a connection's buffer list. ConnectionBase subclasses create them through their factory methods.
 */
public class BufferEntry {
}
