package ValvoTo;

/**
 * Shapes what a statement reads or writes. As a row filter it can change a batch of rows, their
 * values or their columns, before the rows go on (filter), see the first batch before any row is
 * read (prepare) and follow the batches a replication adds and removes. As a source filter it
 * picks and maps the table sources that are collected from a statement. Each part defaults to
 * leaving things as they are.
 */
public interface ColumnFilter {

    /** Changes the batch in place: its values, or its columns when they change. */
    default void filter(RowBatch rows) throws Exception {
    }

    default void prepare(RowBatch rows) throws Exception {
    }

    default void add(RowBatch rows) throws Exception {
    }

    default void remove(RowBatch rows) throws Exception {
    }

    /** True to collect the table source. */
    default boolean accept(TableRef table, SourceKind kind) {
        return true;
    }

    /** True to leave out what a nested join or nested query holds. */
    default boolean skipChildren(TableRef table, SourceKind kind) {
        return false;
    }

    /** What is collected for an accepted source. */
    default TableRef mapTable(TableRef table, SourceKind kind) {
        return table;
    }
}
