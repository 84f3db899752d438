package ValvoTo;

/**
 * Common base of the data source classes.
 */
public class BaseSource {
}
