package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * The select list of the query a QueryAnalyzer works on, resolved to column descriptions: the
 * result columns in order, and the description of a single expression.
 */
public class ExpressionContext implements ColumnScope {

    private final QueryAnalyzer owner;
    private List<ColumnInfo3> resultColumns;

    public ExpressionContext(QueryAnalyzer owner) {
        this.owner = owner;
    }

    @Override
    public SqlNode getStatement() {
        return owner.getStatement();
    }

    /** The columns the query returns, a star giving one per column of its tables; resolved once. */
    public List<ColumnInfo3> getResultColumns() throws Exception {
        if (resultColumns == null) {
            final List<ColumnInfo3> list = new ArrayList<ColumnInfo3>();
            SelectItemCollector collect = new SelectItemCollector() {
                public void addColumn(ExpressionContext c, PropertyPath t, ColumnExpression e, ColumnInfo3 column) {
                    if (column != null) list.add(column);
                }
            };
            for (ColumnNode c : owner.getStatement().getColumns()) owner.analyzeColumn(c, collect);
            resultColumns = list;
        }
        return resultColumns;
    }

    /** The description of one expression, null when it resolves to none. */
    public ColumnInfo3 resolveColumn(ColumnExpression expression) throws Exception {
        final ColumnInfo3[] found = new ColumnInfo3[1];
        owner.analyzeColumn(expression, new SelectItemCollector() {
            public void addColumn(ExpressionContext c, PropertyPath t, ColumnExpression e, ColumnInfo3 column) {
                if (found[0] == null) found[0] = column;
            }
        });
        return found[0];
    }
}
