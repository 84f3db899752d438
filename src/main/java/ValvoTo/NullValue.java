/*
 * Wraps one object as a Value with a fallback default: getNullValue returns the held object, or
 * the default while that object is null, and emptiness, ordering and precision all work from that
 * effective value.
 */
package ValvoTo;

/** A Value holding one object; null (or a null default) makes it empty. */
class NullValue implements Value {
    private Object value;
    private Object defaultValue;

    public NullValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getNullValue() {
        // The default shows only while value is null, so setNullValue(null) brings the default
        // back.
        return value != null ? value : defaultValue;
    }

    @Override
    public void setNullValue(Object nullRepresentation) {
        value = nullRepresentation;
    }

    @Override
    public void setDefaultValue(Object defLiteral) {
        defaultValue = defLiteral;
    }

    @Override
    public boolean isEmpty() {
        return getNullValue() == null;
    }

    /** Numbers compare by value, anything else by its text. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareValue(Value v) {
        Object a = getNullValue(), b = v.getNullValue();
        // Empty sorts first: null against non-null gives -1, non-null against null gives 1, and
        // two nulls give 0.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare as doubles, so Integer 2 and Long 2 give 0.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        // Values of different classes compare by text, so "10" sorts before "9".
        return a.toString().compareTo(b.toString());
    }

    @Override
    public int getPrecision() {
        Object a = getNullValue();
        // Precision is the text length of the effective value, e.g. 3.5 gives 3; empty gives 0.
        return a == null ? 0 : a.toString().length();
    }

    @Override
    public int getUnknownType() {
        return java.sql.Types.OTHER;
    }
}
