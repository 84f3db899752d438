package ValvoTo;

/**
 * A step that can be run.
 */
public interface Step {

    /**
     * Any failure reaches the caller as an exception.
     */
    void run() throws Exception;
}
