package ValvoTo;

/**
 * Base of the plain settings and document objects; they can be copied with clone.
 */
public abstract class ConfigBase implements Cloneable {
}
