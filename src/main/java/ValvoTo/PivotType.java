package ValvoTo;

/** The kind of a pivot clause. */
public enum PivotType {
    PIVOT, UNPIVOT
}
