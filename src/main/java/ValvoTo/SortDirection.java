package ValvoTo;

/** Sort directions as OrderItem.getDirection() gives them. */
public final class SortDirection {
    public static final String Asc = "ASC";
    public static final String Desc = "DESC";

    private SortDirection() {
    }
}
