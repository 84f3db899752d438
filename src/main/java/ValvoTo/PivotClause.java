package ValvoTo;

/**
 * PIVOT (value FOR column IN (items)) or UNPIVOT of a table source: the kind, the value column,
 * the pivot column and the listed items.
 */
public class PivotClause {
    private final PivotType type;
    private final ColumnRef value;
    private final ColumnRef column;
    private final NodeList<Expression> items;

    public PivotClause(PivotType type, ColumnRef value, ColumnRef column, NodeList<Expression> items) {
        this.type = type;
        this.value = value;
        this.column = column;
        this.items = items == null ? new NodeList<Expression>() : items;
    }

    public PivotType getType() { return type; }

    /** The value column. */
    public ColumnRef getValueColumn() { return value; }

    /** The pivot column. */
    public ColumnRef getPivotColumn() { return column; }

    /** The IN items. */
    public NodeList<Expression> getItems() { return items; }
}
