package ValvoTo;

/**
 * A decimal type: precision, scale, whether it is unsigned, and its java.sql.Types code.
 */
class DecimalTypeBase {
    protected int precision;
    protected int scale;
    protected boolean unsigned;
    protected int typeCode = java.sql.Types.DECIMAL;

    protected void setPrecision(int precision, int scale, boolean unsigned) {
        this.precision = precision;
        this.scale = scale;
        this.unsigned = unsigned;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean isUnsigned() {
        return unsigned;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
