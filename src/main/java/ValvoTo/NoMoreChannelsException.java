/*
 * Exception for running out of channels, tagged with source "Cluster" and carrying the underlying
 * cause.
 */
package ValvoTo;

class NoMoreChannelsException extends ComponentException {
    public NoMoreChannelsException(Throwable cause) {
        super("Cluster", "No more channels.", cause);
    }
}
