package ValvoTo;

/**
 * Holds a value together with its column and parameter descriptions.
 */
public final class ResultHolder {

    /** The held value */
    private Object value;

    /** The column descriptions */
    private ColumnInfo[] entries;

    /** Flag given at construction */
    private final boolean readOnly;

    /** The parameter descriptions */
    private ParamInfo[] indexes;

    /**
     * The flag is fixed here. setValue does not check it, so the value can still be replaced.
     */
    public ResultHolder(boolean b) {
        super();
        readOnly = b;
    }

    /**
     * Set the value
     *
     * @param value
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Get value
     *
     * @return get value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns the flag given at construction
     *
     * @return the flag given at construction
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets the column entries
     *
     * @param v column entries
     */
    public void setEntries(ColumnInfo[] v) {
        entries = v;
    }

    /**
     * Gets the column entries
     *
     * @return column entries
     * @throws Exception
     */
    public ColumnInfo[] getEntries() throws Exception {
        // This returns null until setEntries is called. getIndexes behaves the same way until
        // setIndexes is called.
        return entries;
    }

    /**
     * Sets the parameter entries
     *
     * @param v parameter entries
     */
    public void setIndexes(ParamInfo[] v) {
        indexes = v;
    }

    /**
     * Gets the parameter entries
     *
     * @return parameter entries
     * @throws Exception
     */
    public ParamInfo[] getIndexes() throws Exception {
        return indexes;
    }

}
