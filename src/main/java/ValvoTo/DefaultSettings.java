/*
 * A settings group built from the DEFAULTS value handed to SettingsGroup.
 */
package ValvoTo;

class DefaultSettings extends SettingsGroup
{
    public DefaultSettings()
    {
        super(DEFAULTS);
    }
}
