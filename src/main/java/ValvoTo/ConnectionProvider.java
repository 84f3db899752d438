package ValvoTo;

/** The provider behind a connection: its name and the capabilities it set. */
public interface ConnectionProvider {
    String getName();

    PropertyBag getCapabilities();
}
