package ValvoTo;

import java.security.Provider;
import java.security.Security;

/** A provider named after an installed JCA provider, which must exist. */
public class NamedProvider extends DefaultProvider {
    private final Provider provider;

    public NamedProvider(String name) throws CommandException {
        provider = Security.getProvider(name);
        if (provider == null) throw new CommandException("Crypto provider " + name + " is not installed.");
    }

    @Override
    public String getProviderName() { return provider.getName(); }
}
