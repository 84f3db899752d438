package ValvoTo;

/**
 * Type settings: width, scale, a flag and a mode, set by the presets that extend it.
 */
class TypeSettings {
    protected int width;
    protected int scale;
    protected boolean flag;
    protected int mode;

    protected void configure(int width, int scale, boolean flag) {
        this.width = width;
        this.scale = scale;
        this.flag = flag;
    }

    public int getWidth() {
        return width;
    }

    public int getScale() {
        return scale;
    }

    public boolean getFlag() {
        return flag;
    }

    public int getMode() {
        return mode;
    }
}
