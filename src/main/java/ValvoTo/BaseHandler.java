package ValvoTo;

/**
 * Common base of the handler classes.
 */
public class BaseHandler {
}
