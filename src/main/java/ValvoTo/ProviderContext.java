package ValvoTo;

/**
 * What a provider is created with besides the connection's properties: its name and
 * capabilities.
 */
public class ProviderContext implements ConnectionProvider {
    private final String name;
    private final PropertyBag capabilities;

    public ProviderContext(String name, PropertyBag capabilities) {
        this.name = name;
        this.capabilities = capabilities;
    }

    public String getName() { return name; }

    public PropertyBag getCapabilities() { return capabilities; }
}
