package ValvoTo;

/**
 * Makes the empty rows that system tables fill (the same rows as ColumnReferenceFactory's).
 */
public final class DvcFactory {
    private DvcFactory() {
    }

    public static ColumnReference createDefault() {
        return ColumnReferenceFactory.createDefault();
    }
}
