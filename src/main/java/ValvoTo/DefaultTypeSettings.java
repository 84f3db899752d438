package ValvoTo;

/**
 * Type settings preset with fixed default values.
 */
class DefaultTypeSettings extends TypeSettings {

    public DefaultTypeSettings() {
        configure(2, 2, false);
        // This is set after configure, so it wins over anything configure assigns.
        this.mode = 3;
    }

}
