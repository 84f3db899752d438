package ValvoTo;

/**
 * An expression that can stand in a select list: it has a name, an alias and a table.
 */
public interface ColumnExpression extends SqlExpr {
    String getName();

    String getAlias();

    PropertyPath getTable();

    SqlExpr getExpression();

    boolean isAliased();
}
