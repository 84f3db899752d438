package ValvoTo;

/**
 * A node that can be deep-copied.
 */
public interface Copyable {
    Object clone();
}
