package ValvoTo;

/**
 * Marker interface.
 */
public interface ProviderMarker extends Provider
{

}
