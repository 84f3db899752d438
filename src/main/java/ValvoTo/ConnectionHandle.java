/*
 * Declares a connection handle type that adds no members to ExecutionContext.
 */
package ValvoTo;

public interface ConnectionHandle extends ExecutionContext {
}
