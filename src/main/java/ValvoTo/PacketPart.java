package ValvoTo;

/**
 * Marker interface.
 */
public interface PacketPart {

}
