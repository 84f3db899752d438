package ValvoTo;

import java.util.Properties;

/**
 * Named settings that fall back to a defaults group for names not set in this one.
 */
class SettingsGroup extends Properties {
    /** The shared root group; every group built on it sees its values unless it overrides them. */
    static final SettingsGroup DEFAULTS = new SettingsGroup(null);

    SettingsGroup(Properties defaults) {
        super(defaults);
    }
}
