package ValvoTo;

/** The provider's capabilities as the REPLICATE statement reads them: the same values as Settings. */
final class ProviderSettings {
    static final Settings capabilities = Settings.capabilities;

    private ProviderSettings() { }
}
