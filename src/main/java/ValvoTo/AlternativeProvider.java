package ValvoTo;

/** Provider 3; it computes with the same JDK algorithms. */
public class AlternativeProvider extends DefaultProvider {
    @Override
    public String getProviderName() { return "Alternative Crypto Provider"; }
}
