package ValvoTo;

/** A value the engine compares and sorts: a wrapped object that may be empty (SQL NULL). */
interface Value {
    Object getNullValue();

    void setNullValue(Object nullRepresentation);

    void setDefaultValue(Object defLiteral);

    boolean isEmpty();

    /** Negative, zero or positive as this value sorts before, with or after v. */
    int compareValue(Value v);

    int getPrecision();

    int getUnknownType();
}
