/*
 * A FeatureCheck whose isEnabled answers false for every key, including null.
 */
package ValvoTo;

class DisabledFeatureCheck extends FeatureCheck {

    @Override
    public boolean isEnabled(String key) {
        return false;
    }
}
