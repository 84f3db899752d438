package ValvoTo;

/**
 * Common supertype of the protocol event handler interfaces.
 */
public interface BaseEventHandler {
}
