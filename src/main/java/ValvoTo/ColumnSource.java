package ValvoTo;

/**
 * A procedure call whose arguments are given by name: EXEC proc @a = 1, @b = @p.
 */
public interface ColumnSource {
    Iterable<? extends ColumnNode> getColumns();
}
