package ValvoTo;

/**
 * Marks a class as a provider of the driver.
 */
public interface Provider {
}
