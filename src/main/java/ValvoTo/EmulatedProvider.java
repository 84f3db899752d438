package ValvoTo;

/** The provider selected by the "emulated" flag; it computes with the same JDK algorithms. */
public class EmulatedProvider extends DefaultProvider {
    @Override
    public String getProviderName() { return "Emulated Crypto Provider"; }
}
