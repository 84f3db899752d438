package ValvoTo;

/**
 * Receives the columns a QueryAnalyzer resolves from a select list: each resolved column, and each
 * column reference that no table has (set handled[0] to go on without it).
 */
public interface SelectItemCollector {

    void addColumn(ExpressionContext context, PropertyPath table, ColumnExpression expression, ColumnInfo3 column) throws Exception;

    default void columnNotFound(ExpressionContext context, PropertyPath table, ColumnExpression expression, DataException error,
                                boolean[] handled) throws Exception {
    }
}
