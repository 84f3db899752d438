package ValvoTo;

/**
 * Tells handlers whether an optional feature is on for a key.
 */
abstract class FeatureCheck {
    public abstract boolean isEnabled(String key);
}
