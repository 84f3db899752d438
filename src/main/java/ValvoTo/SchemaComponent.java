/*
 * Schema part that also acts as a LogSink, with no members of its own.
 */
package ValvoTo;

public interface SchemaComponent extends LogSink {
}
