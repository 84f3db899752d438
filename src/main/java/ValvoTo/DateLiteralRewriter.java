package ValvoTo;

import java.sql.Types;
import java.util.Hashtable;

/**
 * This rewriter changes {@code <=} and {@code >} comparisons on indexed DATE columns
 * into {@code <} and {@code >=} comparisons against the following day.
 */
final class DateLiteralRewriter extends QueryRewriter {
    /**
     * The connection used to load the indexes.
     */
    private ConnectionContext2 connection;

    /**
     * Keeps the locally cached indexes
     */
    private Hashtable<String, CacheEntry> indexCache;

    /**
     * Creates the new rewriter using the connection.
     */
    public DateLiteralRewriter(ConnectionContext2 connection)
            throws Exception {
        // set up the rewriter
        this.connection = connection;
        // Indexes are loaded lazily on the first column-to-literal comparison, then reused for the
        // life of this rewriter.
        indexCache = null;
    }

    /**
     * Rewrites an boolean expression.
     */
    @Override
    protected AbstractRowProcessor rewriteCondition(AbstractRowProcessor op)
            throws Exception {
        // only worry about binary expressions
        if (op instanceof BinaryPredicate) {
            BinaryPredicate bin = (BinaryPredicate) op;
            Expression left = bin.getLeft();
            Expression right = bin.getRight();

            // the left half is the column reference and we want to replace the
            // compare values for supported indexes
            if ((left instanceof ExpressionColumn) && (right instanceof ColumnRef)) {
                // check if the column is a date column
                ColumnNode column = (ColumnNode) left;

                // load the index
                if (indexCache == null) {
                    // The cache is filled from the node being rewritten at that moment and is not
                    // reloaded for later nodes.
                    indexCache = connection.getIndexes(currentNode);
                }

                // locate the index associated with the columns
                TableRef ref = currentNode.findTableRef(column.getTable() == null ? null : column.getTable().getAlias());
                // Cache keys are lower-case table names; findTableRef gets the column's table
                // alias, or null for an unqualified column.
                CacheEntry entry = indexCache.get(ref.getName().toLowerCase());

                // identify is the column is an index.
                if ((entry != null) && (entry.findIndex(column.getName(), column.getAlias()) != -1)) {
                    // check if it is a date data type and record the column
                    ColumnInfo3 desc = entry.getColumn(column.getName());
                    // Only DATE columns are rewritten. On a time-bearing column, col <= D and col
                    // < D+1 differ for values later on day D.
                    if (desc.getDataType() == Types.DATE) {
                        // rewrite based on the compare op
                        ColumnRef compare = (ColumnRef) right;
                        CompareOp comp = bin.getOperator();
                        // Only <= and > change: for whole dates, col <= D equals col < D+1, and
                        // col > D equals col >= D+1.
                        if ((comp == CompareOp.SMALLER_EQUAL) || (comp == CompareOp.BIGGER)) {
                            ColumnRef literal = null;

                            // attempt to rewrite
                            if (compare.getType() == Types.VARCHAR) {
                                // parse the string and modify the date
                                DateCalculator calc = DateCalculator.parse(compare.getString(), false);

                                // now change the reference to add in one day
                                calc.add(1);
                                // Only the year, month and day are carried into the new value.
                                DateCalculator updated = new DateCalculator(calc.getYear(), calc.getMonth(), calc.getDay());

                                // create the literal
                                literal = new ColumnRef(DataType.STRING, updated.toString());
                            } else if ((compare.getType() == Types.DATE) || (compare.getType() == Types.TIMESTAMP)) {
                                // update the date value and create a new literal of the same type
                                DateCalculator calc = (DateCalculator) compare.getValue().getValue();

                                // update the value
                                calc.add(1);
                                DateCalculator updated = new DateCalculator(calc.getYear(), calc.getMonth(), calc.getDay());

                                // create the replacement
                                literal = new ColumnRef(compare.getDataType(),
                                        new ConstantValue(compare.getType(), updated, ConstantValue.DEFAULT_FORMAT));
                            }

                            // if we replaced something, then we need to update the replacement.
                            if (literal != null) {
                                // The operator changes with the shifted literal. Literals that are
                                // not strings, dates or timestamps leave the predicate as it was.
                                if (comp == CompareOp.BIGGER) {
                                    op = new BinaryPredicate(left, CompareOp.BIGGER_EQUAL, literal);
                                } else if (comp == CompareOp.SMALLER_EQUAL) {
                                    op = new BinaryPredicate(left, CompareOp.SMALLER, literal);
                                }
                            }
                        }
                    }
                }
            }
        }
        // delegate to the base rewriter
        return super.rewriteCondition(op);
    }
}
