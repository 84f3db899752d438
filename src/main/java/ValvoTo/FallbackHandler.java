/*
 * Handler that adds nothing to BaseHandler and keeps all its behaviour.
 */
package ValvoTo;

public class FallbackHandler extends BaseHandler {
}
