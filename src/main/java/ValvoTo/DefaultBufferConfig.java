/*
 * Preset BufferConfig that calls configure(9, 6, false) and then sets mode to 3.
 */
package ValvoTo;

class DefaultBufferConfig extends BufferConfig {
    public DefaultBufferConfig() {
        configure(9, 6, false);
        mode = 3;
    }
}
