package ValvoTo;

/**
 * The query that reads the rows deleted at the source in a replication window: SELECT * FROM the
 * source table WHERE its conditions, ANDed in the order added.
 */
public class DeletedRowsQuery extends SelectStatement {

    public DeletedRowsQuery(DialectDef dialect) {
        super(dialect);
    }

    /** Replaces the conditions with this one. */
    public void setCondition(AbstractRowProcessor condition) {
        setFilter(condition);
    }

    /** ANDs a condition to those before it. */
    public void addCondition(AbstractRowProcessor condition) {
        setFilter(getFilter() == null ? condition : new BinaryExpression(getFilter(), LogicOperator.And, condition));
    }

    @Override
    public Object clone() {
        DeletedRowsQuery q = new DeletedRowsQuery(database);
        q.copyFrom(this);
        return q;
    }
}
