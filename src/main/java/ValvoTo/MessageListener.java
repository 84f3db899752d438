package ValvoTo;

/**
 * Receives a writer's report messages with their verbosity (1 errors .. 5 most detail).
 */
public interface MessageListener {
    void onMessage(int verbosity, String message);
}
