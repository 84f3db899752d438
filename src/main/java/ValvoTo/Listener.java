package ValvoTo;

/** Told of the values that handlers route while a plan runs. */
public interface Listener {
    /** A value bound to a column; the default does nothing with it. */
    default void valueBound(ColumnNode column, Object value) {
    }
}
