package ValvoTo;

/**
 * Common supertype of the value holder interfaces.
 */
public interface Holder {
}
