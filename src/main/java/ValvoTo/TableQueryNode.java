package ValvoTo;

/**
 * The SELECT of a CACHE statement: the source table, with any joins chained after it, whose rows
 * go into the cache table.
 */
public class TableQueryNode extends SelectQuery {

    public TableQueryNode(DialectDef dialect) {
        super(dialect);
    }

    /** A copy of a parsed query. */
    public TableQueryNode(SelectStatement2 query) {
        super(query.getDatabase());
        copyFrom(query);
    }

    /** The table the rows are read from (the first table of FROM). */
    public PropertyPath getTable() {
        return getParent();
    }

    @Override
    public Object clone() {
        return new TableQueryNode(this);
    }
}
