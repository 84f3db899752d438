/*
 * Empty subclass of BaseSource that adds no members of its own.
 */
package ValvoTo;

public class MariaDbBase extends BaseSource {
}
