package ValvoTo;

/**
 * An item that can be listed in a select list or used as a value: it has a name and an alias and
 * may carry an expression.
 */
public interface Selectable extends ColumnExpression {
}
