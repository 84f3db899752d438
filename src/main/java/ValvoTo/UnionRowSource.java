package ValvoTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Row source that combines the results of the two queries of a UNION.
 */
public class UnionRowSource extends RowSourceBase {

    private DataSet topResult; // result of the top query
    private DataSet bottomResult; // result of the bottom query

    private Plan topQuery;
    private Plan bottomQuery;

    private HashSet<List<Object>> seenRows; // created only if it is a DISTINCT UNION
    private ColumnInfo3[] topItems; // columns of the top query
    private ColumnInfo3[] bottomItems; // columns of the bottom query

    /**
     * Columns of the combined result, by lower-case label and column name.
     */
    private Hashtable<String, List<ColumnInfo3>> columnsByName = new Hashtable<String, List<ColumnInfo3>>();

    /**
     * True while bottom rows may still be returned. restartBottom sets it, and it is cleared once
     * the bottom result runs out.
     */
    private boolean hasPendingRows;

    /**
     * Constructor.
     * 
     * @param context the current execution context
     * @param session the session
     * @param unionNode the union node holding both queries
     * @param joinType the join type
     * @param scanDef the scan definition
     * @throws Exception if the set operation is not supported
     */
    UnionRowSource(DataContext context, Session session, JoinNode2 unionNode, JoinType joinType, ScanDefinition scanDef)
            throws Exception {

        // The base class works on the top query's main table.
        super(context, session, unionNode.getLeft().getMainTable(), joinType, scanDef);

        SetOperation op = unionNode.getOperation();
        if (op == SetOperation.EXCEPT || op == SetOperation.INTERSECT) throw new Exception(op + " is not supported.");

        // Only UNION gets duplicate tracking. Any other operation leaves seenRows null, so every
        // row passes.
        if (op == SetOperation.UNION) this.seenRows = new HashSet<List<Object>>();
        this.topQuery = unionNode.getLeft();
        this.bottomQuery = unionNode.getRight();
    }

    @Override
    protected void closeResult(DataSet result) throws Exception {
        super.closeResult(result);
        // The bottom result is held only by this class, so it is closed here as well.
        if (bottomResult != null) bottomResult.close();
    }

    /**
     * Execute the sub-queries
     * 
     * @param qc the query context
     * @param ref the table reference
     * @param l the column metadata
     * @param parent the parent row
     * @param limit fetch mode passed to the sub-queries
     * @return the result set from the first sub-query being passed to the super class
     * @throws Exception if a sub-query cannot be executed
     */
    @Override
    protected DataSet executeUnion(QueryContext qc, TableRef ref, ColumnInfo3[] l, RowBuffer parent, int limit)
            throws Exception {

        // Records the failure so that Trace.finish in the finally block sees it; the exception is
        // still rethrown.
        Exception ex = null;
        try {
            Trace.info("*** Executing top union query *** ");
            this.topResult = executeQuery(topQuery, parent, limit, qc);
        } catch (Exception x) {
            ex = x;
            throw x;
        } finally {
            Trace.finish(ex, this.topResult);
        }

        // In partial fetch mode, when both queries read the same table name, the bottom query runs
        // with mode 2 instead of the caller's mode.
        if (FetchMode.isPartial(limit))
        {
            PropertyPath topAliasTable = topQuery.getMainTable();
            PropertyPath bottomAliasTable = bottomQuery.getMainTable();
            // both queries read the same table
            if (TextUtils.textEquals(topAliasTable.getName(), bottomAliasTable.getName()))
                limit = 2;
        }
        
        try {
            Trace.info("*** Executing bottom union query *** ");
            this.bottomResult = executeQuery(bottomQuery, parent, limit, qc);
        } catch (Exception x) {
            ex = x;
            if (this.topResult != null) {
                try { this.topResult.close(); } catch (Exception closeError) { x.addSuppressed(closeError); }
            }
            throw x;
        } finally {
            Trace.finish(ex, this.bottomResult);
        }

        // Only the top result goes to the base class; bottom rows are read in nextRow.
        return topResult;
    }

    /**
     * Fetch the sub-query results and match column definitions
     */
    @Override
    protected ColumnInfo3[] fetchItems(DataSet rs, QueryContext wf) throws Exception {
        this.topItems = super.fetchItems(rs, wf);
        // Relies on executeUnion having already set bottomResult.
        this.bottomItems = this.bottomResult.getColumns();
        matchColumns();
        return topItems;
    }

    /**
     * Match the columns from the two result sets to build a common schema
     * 
     * @throws Exception if the two sets cannot be matched
     */
    private void matchColumns() throws Exception {
        // Column counts must match; column types may differ.
        if (topItems.length != bottomItems.length)
            throw new Exception(
                    String
                            .format(
                                    "Queries combined using a UNION must have an equal number of items in their target lists. Top query items: %s. Bottom query items: %s",
                                    topItems.length, bottomItems.length));


        Hashtable<String,List<ColumnInfo3>> possibleMatches=new Hashtable<String,List<ColumnInfo3>>();
        
        for (int i = 0; i < topItems.length; i++) {
            ColumnInfo3 topColumn = topItems[i];
            ColumnInfo3 botColumn = bottomItems[i];
            ColumnInfo3 outputColumn = topColumn;
            
            int lengthTop = topColumn.getLength();
            int lengthBot = botColumn.getLength();
            // Keeps the top column when its length is negative. Otherwise a longer or negative
            // bottom length is taken: top 10 with bottom 50 gives 50, and top 10 with bottom -1
            // gives -1.
            if (lengthTop >= 0)
                if ((lengthTop < lengthBot) || (lengthBot < 0)){
                    //takes over the biggest of the two lengths
                    outputColumn = new ColumnInfo(outputColumn.getCatalog(), outputColumn.getSchema(),
                            outputColumn.getTable(), outputColumn.getBaseTable(), outputColumn.getBaseColumn(), outputColumn.getColumnName(),
                            outputColumn.getLabel(), outputColumn.getDataType(), 0, 
                            lengthBot,
                            outputColumn.getPrecision(), outputColumn.getScale(), outputColumn.getNullability(), outputColumn.isAutoIncrement(),
                            outputColumn.isReadOnly(), outputColumn.isUnique(), outputColumn.isSearchable(), outputColumn.isPrimaryKey(),
                            outputColumn.isHidden(), outputColumn.isCaseSensitive(), outputColumn.getDescription(), ColumnAttributes.of(outputColumn));
                }
            // The map key is the label, falling back to the column name, lower-cased.
            String topColumnName = outputColumn.getColumnName();
            String binding_name = outputColumn.getLabel();
            if (TextUtils.isNullOrEmpty(binding_name))
                binding_name = topColumnName;
            String bindingNameLower = binding_name.toLowerCase();
            String columnNameLower = topColumnName.toLowerCase();
            
            // Label entries go in first. Column-name entries are held aside and added only for
            // names that no label claimed.
            addColumnEntry(columnsByName, bindingNameLower, outputColumn, true);
            if ( !TextUtils.textEquals(columnNameLower, bindingNameLower) ) //we don't need duplicates
                addColumnEntry(possibleMatches, columnNameLower, outputColumn, false);
        }
        
        for(String cm:possibleMatches.keySet()){
            if (!columnsByName.containsKey(cm))
                columnsByName.put(cm,possibleMatches.get(cm));
        }
    }

    /**
     * With forcePlainMatch, the column is appended to an existing list unless the same name and
     * label are already there. Without it, an existing entry is never extended.
     */
    private void addColumnEntry(Hashtable<String, List<ColumnInfo3>> destination, String bindingNameLower, ColumnInfo3 column, boolean forcePlainMatch) {
        List<ColumnInfo3> explMatches = null;
        if (destination.containsKey(bindingNameLower)) {
            if (!forcePlainMatch)
                return;
            // skip the column if it is already in the list
            explMatches=destination.get(bindingNameLower);

              for (ColumnInfo3 dup:explMatches){
                  if (TextUtils.textEquals(dup.getColumnName(), column.getColumnName()) && TextUtils.textEquals(dup.getLabel(), column.getLabel()))
                      return;
              }
        }else {
            explMatches = new ArrayList<ColumnInfo3>();
            destination.put(bindingNameLower, explMatches);
        }
        explMatches.add(column);
    }

    /**
     * Registers the mapped columns with the query context.
     */
    @Override
    protected void executeRows(TableRef ref, QueryContext qc, ColumnInfo3[] metaData) throws Exception {
        List<TableRef> list = new ArrayList<TableRef>();
        list.add(ref);
        // Columns are registered through the name map for this single reference.
        qc.registerColumns(false, false, list, this.columnsByName, metaData, 0);
    }

    /**
     * Rewind the second query and start returning its rows.
     */
    @Override
    protected void restartBottom(DataSet returnedResult) throws Exception {
        super.restartBottom(returnedResult);
        // The bottom result is rewound to the start, and the recorded keys are dropped so that
        // duplicate filtering starts fresh.
        this.bottomResult.seek(SeekOrigin.BEGIN);
        this.hasPendingRows = true;
        if (this.seenRows != null) this.seenRows.clear();
    }

    /**
     * Override the next row read in order to be able to impose distinct filtering. All rows from the first query are processed using the base class action. Rows from
     * the second query are converted to column values in case of type mismatch. Rows from the second query are skipped when their values were already seen,
     * if the union is distinct.
     */
    @Override
    protected RowBuffer nextRow(DataSet resultSet, RowBuffer row) throws Exception {
        // Top rows come from the base class and have their keys recorded. Bottom rows are read
        // only after the top result returns null.
        RowBuffer result = super.nextRow(resultSet, row);
        if (result == null) {
            while (true) {
                row.clear();
                // Stops when no rows are pending or the bottom is at its end; the flag then stays
                // false until restartBottom.
                if (!this.hasPendingRows || !bottomResult.next()) {
                    break;
                }
                int size = bottomResult.getColumnCount();
                for (int i = 0; i < size; i++) {
                    // The cell's type comes from the top column. The value is converted only when
                    // the two column types differ.
                    ColumnInfo3 unionCol = topItems[i];
                    Object convertedValue = convertBottomValue(i, bottomResult.getValue(i));
                    row.addCell(new Cell(convertedValue, unionCol.getDataType()));
                }
                // With seenRows null every bottom row passes; otherwise a row is skipped when its
                // key matches a recorded row, and its key is recorded when it passes.
                if ((this.seenRows == null) || this.seenRows.add(this.rowKey(row))) {
                    return row;
                }
            }
            this.hasPendingRows = false;
            return null;
        } else {
            if (this.seenRows != null) this.seenRows.add(rowKey(result));
            return row;
        }
    }

    /**
     * Obtain the value of a cell from the bottom query, converted using the top column's type when the column types differ
     * 
     * @param index Index of the current cell
     * @param originalValue Original cell value
     * @return the value or the converted value
     * @throws Exception if the value cannot be converted
     */
    private Object convertBottomValue(int index, Object originalValue) throws Exception {
        // The same type leaves the value untouched.
        if (this.topItems[index].getDataType() == this.bottomItems[index].getDataType()) {
            return originalValue;
        } else {
            return ConverterFactory.get(true).convert(ConverterFactory.get(true).unwrap(originalValue), topItems[index].getDataType(), topItems[index].getScale());
        }
    }

    /**
     * Compute the key of a row defined as its entire contents
     * 
     * @param row Row currently processed
     * @return the row key
     */
    private List<Object> rowKey(RowBuffer row) throws Exception {
        // Rows are compared by their values; binary values by their bytes.
        List<Object> key = new ArrayList<Object>();
        for (int i = 0; i < row.size(); i++) {
            Object value = row.get(i, -99);
            key.add(value instanceof byte[] ? java.nio.ByteBuffer.wrap((byte[]) value) : value);
        }
        return key;
    }

    /**
     * Propagate listeners to all queries
     */
    @Override
    protected void propagateState(DataSet resultSet, Observer listener) {
        // The listener is attached to both results so it also observes bottom rows.
        resultSet.addObserver(listener);
        if (this.bottomResult != null) this.bottomResult.addObserver(listener);
    }
}
