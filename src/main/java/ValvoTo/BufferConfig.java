package ValvoTo;

/**
 * Buffer settings: two sizes, a flag and a mode, set by the presets that extend it.
 */
class BufferConfig {
    protected int size;
    protected int increment;
    protected boolean fixed;
    protected int mode;

    protected void configure(int size, int increment, boolean fixed) {
        this.size = size;
        this.increment = increment;
        this.fixed = fixed;
    }

    public int getSize() {
        return size;
    }

    public int getIncrement() {
        return increment;
    }

    public boolean isFixed() {
        return fixed;
    }

    public int getMode() {
        return mode;
    }
}
