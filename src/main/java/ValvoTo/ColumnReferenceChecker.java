/*
 * Checks, for a select query, that each referenced column can be found among the output columns of
 * the query's sources, and throws an unknown-column error when it cannot. visitNode must run
 * first. It refills the shared tableSources list by passing every source through two
 * TableCollectors: one turns nested queries into query-backed sources, and the other turns plain
 * tables, table functions and pivots into name-only sources. Expressions are then walked through
 * checkExpression and checkFunction, which send column nodes to visitSource for the lookup. The
 * lookup gives up without error when any source is a placeholder, or when a plain source is
 * reached before a match.
 */
package ValvoTo;

final class ColumnReferenceChecker implements QueryVisitor {

    /**
     * Shared by both collectors and by visitSource; holds only the sources of the most recent
     * select visited.
     */
    private final NodeList<PropertyPath>
      tableSources = new NodeList <PropertyPath> ();

    private final TableCollector
      nestedResolver = new TableCollector (
          tableSources, new NestedQueryRewriter ());

    private final TableCollector
      simpleResolver = new TableCollector (
          tableSources, new SimpleSourceRewriter ());

    public ColumnReferenceChecker() throws Exception {
    }

    @Override
    public void visitExpr(
            PropertyPath target)throws SqlException{ }

    @Override
    public void visitNode(SqlNode target) throws SqlException
    {

        if (target instanceof SelectQuery) {

            NodeList<PropertyPath>
              sources = ((SelectQuery)target).getSources();

            // Cleared for each select, so columns are resolved only against that query's own
            // sources.
            tableSources.clear();
            for (PropertyPath table : sources) {

                try
                {
                    // Both collectors see every source. Each matcher's isApplicable decides which
                    // source kinds it handles, and both recurse into nested joins.
                    table.accept(nestedResolver);
                    table.accept(simpleResolver);
                }
                catch (Exception ex)
                {
                    // Any failure while collecting is reported as a SqlException that carries only
                    // the failure's message.
                    throw new SqlException("SqlColumnSourceChecker", OsUtils.getErrorMessage(ex));
                }
            }
        }
    }

    public void checkFunction(FunctionCall target) throws SqlException
    {

        for (Expression node : target.getArguments())
            checkExpression(node);
    }

    public void checkExpression(Expression target) throws SqlException
    {

        // Nodes of any other kind are ignored; row processors go to visitClause, which checks
        // nothing.
        if (target instanceof ColumnNode)
            visitSource((ColumnNode)target);
        else if (target instanceof AbstractRowProcessor)
            visitClause((AbstractRowProcessor)target);
        else if (target instanceof PairExpression) {

            // Both operands are checked recursively, so nested binary expressions are walked down
            // to their leaves.
            PairExpression binary = (PairExpression)target;
            checkExpression(binary.getLeft());
            checkExpression(binary.getRight());
        }
    }

    @Override
    public void visitSource(ColumnNode target)
      throws SqlException {

        if(target instanceof FunctionCall){

            // A function call is not a column itself, so its arguments are checked instead.
            checkFunction((FunctionCall)target);
            return;
        }
        if(target instanceof StarColumnRef){
            return;
        }

        if (!(target instanceof ExpressionColumn))
            return; // skip expression.

        NodeList<PropertyPath> tables ;
        ExpressionColumn column = (ExpressionColumn)target;

        NodeList<PropertyPath>
          matches = new NodeList <PropertyPath> ();

        // A single placeholder among the sources disables the check for this column.
        for (PropertyPath table : tableSources) {

            if(table.isPlaceholder())
                return;
        }

        // A qualified column such as t.x, with sources aliased t and u, is looked up only in
        // sources whose alias equals t ignoring case. If no alias matches, the list stays empty
        // and the column is reported unknown.
        if (column.getTable() != null) {

        FunctionNames.findMatches (
          tableSources, matches,
            new TableAliasMatcher(
              column.getTable().getAlias())
              );

            tables = matches;
        }else {
            tables = tableSources;
        }

        NodeList<ColumnNode> columns = new NodeList<ColumnNode>();


        // Sources are tried in order, and the search stops at the first one whose query exposes a
        // match. Meeting a plain source first ends the check without error, and sources without a
        // query are skipped.
        for (PropertyPath table : tables) {

            if(table.isPlain()){
                return;
            }

            if ( !table.hasQuery() )
                continue;

            // A star column in a source query matches any name, so a SELECT * source accepts every
            // column.
            FunctionNames.findMatches(table.getQuery().getColumns(),columns,
                    new ColumnNameMatcher(column.getName()));

            if (columns.size() > 0)
                break;
        }

        // The error names the column by its alias.
        if (0 == columns.size())
            throw ErrorFactory2.createError(null,
                "Unknown column '{0}'.", new Object[]{column.getAlias()});
    }

    @Override
    public void visitClause(AbstractRowProcessor target)
    throws SqlException {
    }

    /**
     * Ranks 0 for a column whose alias equals the name ignoring case, or for any star reference;
     * everything else, including null, ranks -1.
     */
    final class ColumnNameMatcher <T extends ColumnNode>
      implements Ranker <T> {

        private final String
          columnName ;

        public ColumnNameMatcher(String name) {

            this.columnName = name;
        }

        @Override
        public int rank(T target) {

            if (null == target)
                return -1;
            if (OsUtils.equalsIgnoreCase(columnName, target.getAlias()))
                return 0;
            if (target instanceof StarColumnRef)
                return 0;
            return -1;
        }
    }

    /**
     * Creates name-and-alias-only sources for simple tables, table-valued functions and pivots,
     * and descends into nested joins.
     */
    class SimpleSourceRewriter implements TableMatcher {

        @Override
        public PropertyPath createSource(
          PropertyPath source, SourceKind type)
        {
            return new PropertyPath(
                null, null,source.getName(), source.getAlias());
        }

        @Override
        public boolean isApplicable(PropertyPath source,
                SourceKind type)
        {
            return SourceKind.SimpleTable == type
                || SourceKind.TVF == type
                || SourceKind.Pivot == type;
        }

        @Override
        public boolean shouldRecurse(PropertyPath source,
                SourceKind type)
        {
            if(type == SourceKind.NestedJoin){
                return true;
            }
            return false;
        }
    }

    class TableAliasMatcher<T extends PropertyPath > implements Ranker<T> {

        private final String tableAlias;

        public TableAliasMatcher(String tableAlias)
        {
            this.tableAlias = tableAlias;
        }
        @Override
        public int rank(T target) {
            if (null == target)
                return -1;
            if(OsUtils.equalsIgnoreCase(tableAlias, target.getAlias()))
            {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Gives derived tables, and joins nested under a query, a source backed by a select, so that
     * their output columns can be searched.
     */
    class NestedQueryRewriter implements TableMatcher {

        @Override
        public PropertyPath createSource(
                PropertyPath source, SourceKind type)
        {
            // Walks up to the nearest ancestor that has a query and uses that query with this
            // source's alias; if none is found, the source's own query is used.
            if(source.hasParent()){
                for(PropertyPath parent = source.getParent();parent != null;parent = parent.getParent()){
                    if(parent.hasQuery()){
                        return new PropertyPath(parent.getQuery(),source.getAlias());
                    }
                    if(!parent.hasParent()){
                        break;
                    }
                }
            }
            return new PropertyPath(source.getQuery(), source.getAlias());
        }

        @Override
        public boolean isApplicable(
                PropertyPath source, SourceKind type)
        {
            if(SourceKind.NestedQuery == type)
                return true;
            // A nested join counts only if, going up the parents, an ancestor with a query is
            // found before one with a handler and before the root.
            if(type == SourceKind.NestedJoin){
                for(PropertyPath parent = source.getParent();null != parent;parent = parent.getParent()){
                    if(parent.hasQuery()){
                        return true;
                    }else if(parent.hasParent()){
                        if(parent.hasHandler())
                            return false;
                    }
                    else {
                        return false;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean shouldRecurse(
                PropertyPath source, SourceKind type)
        {
            if(type == SourceKind.NestedJoin){
                return true;
            }
            return false;
        }
    }
}
