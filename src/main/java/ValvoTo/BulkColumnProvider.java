package ValvoTo;

/**
 * Supplies the extra columns of the LastResultInfo table of bulk operations, after its five fixed
 * columns; set on a connection by the host application.
 */
public interface BulkColumnProvider {
    /** The extra columns, or null for none. */
    ColumnInfo[] getColumns();
}
