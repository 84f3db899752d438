/*
 * Adds nothing to BaseHandler, so it supplies the inherited behaviour as a concrete public class.
 */
package ValvoTo;

public class PassThroughHandler extends BaseHandler {
}
